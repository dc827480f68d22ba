package com.tallalix.updateself.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.tallalix.updateself.helper.Logcat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Enumeration;

/**
 * Utils
 *
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * The constant URL_HTTP_HEAD.
     */
    public static final String URL_HTTP_HEAD = "http://";
    /**
     * The constant URL_HTTPS_HEAD.
     */
    public static final String URL_HTTPS_HEAD = "https://";
    /** The constant DEFAULT_WIFI_MAC. */
    public static final String DEFAULT_WIFI_MAC = "EXAMPLEDEFAULTWIFIMAC";
    /**
     * The constant DEFAULT_IMEI.
     */
    public static final String DEFAULT_IMEI = "012345678912345";
    /**
     * The constant DEFAULT_IMSI.
     */
    public static final String DEFAULT_IMSI = "";
    /**
     * The constant DEFAULT_LAC.
     */
    public static final int DEFAULT_LAC = -1;
    /**
     * UA头ID
     */
    public static final String DEFAULT_UA_ID = "h3";
    /**
     * The Wifi mac.
     */
    public static String sWifiMac = DEFAULT_WIFI_MAC;
    /**
     * The Imei.
     */
    public static String sImei = DEFAULT_IMEI;
    /**
     * The Imsi.
     */
    public static String sImsi = DEFAULT_IMSI;
    /**
     * The Lac.
     */
    public static int sLac = DEFAULT_LAC;

    /** The constant ONE_KB. */
    public static final float ONE_KB = 1024F;
    /** The constant ONE_MB. */
    public static final float ONE_MB = ONE_KB * ONE_KB;
    /** The constant ONE_GB. */
    public static final float ONE_GB = ONE_KB * ONE_MB;

    /**
     * Gets wifi mac addr.
     *
     * @param context the context
     * @return the wifi mac addr
     */
    public static String getWifiMacAddr(Context context) {
        // The default value marks "not read yet", so a failed lookup is retried on the next call
        // and a real value is cached for the process.
        if (!sWifiMac.equals(DEFAULT_WIFI_MAC)) {
            return sWifiMac;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getMacAddress() != null) {
                sWifiMac = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {

        }
        // An empty MAC address is stored as the default too, so the next call tries again.
        if (android.text.TextUtils.isEmpty(sWifiMac)) {
            sWifiMac = DEFAULT_WIFI_MAC;
        }
        return sWifiMac;
    }


    /**
     * Gets local ip.
     *
     * @return the local ip
     */
    public static String getLocalIp() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order; IPv6
            // addresses are skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            return "127.0.0.1";
        }
        return "127.0.0.1";
    }

    /**
     * Gets imsi.
     *
     * @param context the context
     * @return the imsi
     */
    public static String getImsi(Context context) {
        // Unlike IMEI and MAC, the IMSI is queried again on every call rather than cached.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sImsi = tm.getSubscriberId();
        } catch (Exception e) {
        }
        // A null subscriber id, such as with no SIM, becomes the empty default.
        if (sImsi == null) {
            sImsi = DEFAULT_IMSI;
        }
        return sImsi;
    }

    /**
     * Gets imei.
     *
     * @param context the context
     * @return the imei
     */
    public static String getImei(Context context) {
        // Cached like the MAC address: the default IMEI means not read yet and triggers another
        // query.
        if (!sImei.equals(DEFAULT_IMEI)) {
            return sImei;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sImei = tm.getDeviceId();
        } catch (Exception e) {
        }
        if (android.text.TextUtils.isEmpty(sImei)) {
            sImei = DEFAULT_IMEI;
        }
        return sImei;
    }

    /**
     * Gets lac.
     *
     * @param context the context
     * @return the lac
     */
    public static int getLAC(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The cast fails on non-GSM cell locations and a null location fails on getLac; both
            // keep the previous sLac.
            GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
            sLac = location.getLac();
        } catch (Exception e) {
        }
        if (sLac == -1) {
            sLac = DEFAULT_LAC;
        }
        return sLac;
    }

    /**
     * Start true browser.
     *
     * @param context the context
     * @param url     the url
     */
    public static void startTrueBrowser(final Context context, final String url) {
        // A null or empty url is ignored rather than starting an empty VIEW intent.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Utils.startActivitySafely(context, it, url);
    }

    /**
     * Download app.
     *
     * @param context the context
     * @param url     the url
     */
    public static final void downloadApp(Context context, String url) {
		// Only ActivityNotFoundException is swallowed; a SecurityException from startActivity
		// reaches the caller.
		try {
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(url));
			// NEW_TASK is needed when the context is not an Activity.
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(webIntent);
		} catch (ActivityNotFoundException ex) {
		}
	}

    /**
     * Start activity safely.
     *
     * @param context the context
     * @param intent  the intent
     * @param tag     the tag
     * @return the boolean
     */
    public static boolean startActivitySafely(Context context, Intent intent, Object tag) {
        return startActivitySafely(context, intent, tag, null);
    }

    /**
     * Start activity safely.
     *
     * @param context the context
     * @param intent  the intent
     * @param tag     the tag
     * @param runnableForActivityNotFountException the runnable for activity not fountexception
     * @return the boolean
     */
    public static boolean startActivitySafely(Context context, Intent intent, Object tag, final Runnable runnableForActivityNotFountException) {
        // Mutates the caller's intent; NEW_TASK lets a non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            Logcat.e(TAG,
                    "Launcher does not have the permission to launch " + intent +
                            ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                            "or use the exported attribute for this activity. " +
                            "tag="+ tag + " intent=" + intent, e);
        } catch (ActivityNotFoundException e) {
            // The fallback runs only when no activity matches, not on SecurityException.
            if (null != runnableForActivityNotFountException) {
                runnableForActivityNotFountException.run();
            }
            Logcat.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, e);
        }
        // False means the activity was not started and the error has been logged.
        return false;
    }

    /**
     * Gets whether hot apps are enabled.
     *
     * @param context the context
     * @return always true
     */
    public static boolean getHotAppsEnabled(Context context) {
        return true;
    }

    /**
     * Gets app version name.
     *
     * @param context the context
     * @return the app version name
     */
    public static String getAppVersionName(Context context) {
		// Returns an empty string if the package lookup fails.
		String versionName = "";
		PackageManager pm;
		try {
			pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			Logcat.e(TAG,"Exception", e);
		}
		return versionName;
	}

    /**
     * Gets app version code.
     *
     * @param context the context
     * @return the app version code
     */
    public static int getAppVersionCode(Context context) {
        // Returns 0 if the package lookup fails.
        int versionCode = 0;
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Logcat.e(TAG,"Exception", e);
        }
        return versionCode;
    }

    /**
     * Gets android os version.
     *
     * @return the android os version
     */
    public static int getAndroidOSVersion() {
        int version = 0;
        try {
            // Build.VERSION.SDK is a string; a non-numeric value yields 0.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            version = 0;
        }
        return version;
    }

    /** The constant SIZE_FORMAT_STR. */
    public static final String SIZE_FORMAT_STR = "###0.00";
    /**
     * The constant SIZE_FORMAT.
     */
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat(SIZE_FORMAT_STR);

    /**
     * Formats a byte count as a readable size.
     *
     * @param size the size
     * @return the string
     */
    public static String formatSize(long size) {
        // Units are powers of 1024; negative sizes also take this branch, e.g. -5 gives "-5B".
        if (size < ONE_KB) {
            return String.valueOf(size) + "B";
        }

        if (size < ONE_MB) {
            // Two decimals, e.g. 1536 gives "1.50KB" and 1048576 gives "1.00MB".
            return SIZE_FORMAT.format((size) / (double) ONE_KB) + "KB";
        }

        if (size < ONE_GB) {
            return SIZE_FORMAT.format(size / (double) ONE_MB) + "MB";
        }

        // Everything from 20 GB (21474836480 bytes) upward is shown as "20GB+".
        if (size < 20* ONE_GB) {
            return SIZE_FORMAT.format(size / (double) ONE_GB) + "GB";
        }

        return "20GB+";
    }
}
