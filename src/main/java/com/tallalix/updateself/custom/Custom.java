/*
 * Resolves the channel and customer identifiers that query requests carry, and reads download
 * settings from the manifest meta-data of UpdateSelfService. Each identifier has up to three
 * sources: a Util value, a system property, and the properties-format "channel" asset. Which
 * source is tried first depends on Util.isLauncerType. A missing source yields an empty string, so
 * callers may receive "" when no source has a value.
 */
package com.tallalix.updateself.custom;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;

import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Custom {

    private static String TAG = "Custom";

    // name of the update directory
    public static final String UPDATE_DIR_PATH = "/TallalixUpdateSelf/";

    // keys read from the "channel" asset
    private static final String CHANNEL_ID = "cp";
    /**
     * These are keys inside the "channel" properties asset. CHANNEL_ID feeds getChannelID and
     * APP_ID feeds getCustomID.
     */
    private static final String APP_ID = "td";

    //获取客户渠道ID
    public static String getChannelID(Context context){
        Logcat.d(TAG, ">>>>>>>>getChannelID isLauncerType = " + Util.isLauncerType(context));
        // In launcher mode the order is the Util value, then the system property, then the asset.
        // For example, with no Util value and an empty property, the "cp" entry of the asset is
        // returned.
        if(Util.isLauncerType(context)){
            String cpNumber = null;
            String string = Util.getChannelId(context);
            if (!StringUtils.isEmpty(string)) {
                cpNumber = string;
            } else {//取样机值
				// The property is read twice, once for the emptiness test and once for the result.
				// If it is empty, the asset lookup runs instead, and that lookup returns "" when
				// the key is missing.
				cpNumber = StringUtils.isEmpty(Util.getSystemProperty(context, "ro.build.freemeos_channel_no", "")) ? getProductData(context, CHANNEL_ID) : Util.getSystemProperty(context, "ro.build.freemeos_channel_no", "");
            }
            return cpNumber;//样机值和非ro的值都取不到的情况外面判断处理
        }else{
            // In non-launcher mode the order is reversed: the asset first, then the system
            // property. The asset is opened and parsed twice when it has a value.
            return StringUtils.isEmpty(getProductData(context,CHANNEL_ID)) ? Util.getSystemProperty(context, "ro.build.freemeos_channel_no", "") : getProductData(context,CHANNEL_ID);
        }
    }
    //获取客户属性ID
    public static String getCustomID(Context context){
        Logcat.d(TAG, ">>>>>>>>getCustomID isLauncerType = " + Util.isLauncerType(context));
        // This mirrors getChannelID but uses the customer property and the "td" asset key.
        if(Util.isLauncerType(context)){
            String cpNumber = null;
            String string = Util.getCustomerId(context);
            if (!StringUtils.isEmpty(string)) {
                cpNumber = string;
            } else {//取样机值
				cpNumber = StringUtils.isEmpty(Util.getSystemProperty(context, "ro.build.freemeos_customer_no", "")) ? getProductData(context, APP_ID) : Util.getSystemProperty(context, "ro.build.freemeos_customer_no", "");
            }
            return cpNumber;//样机值和非ro的值都取不到的情况外面判断处理
        }else{
            return StringUtils.isEmpty(getProductData(context,APP_ID)) ? Util.getSystemProperty(context, "ro.build.freemeos_customer_no", "") : getProductData(context,APP_ID);
        }
    }

    /**
     * These are meta-data names looked up on the UpdateSelfService entry of the manifest, not on
     * the application.
     */
    public static final String DOWNLOAD_PATH = "UPDATESELF_DOWNLOADPATH";
    public static final String APK_NAME = "UPDATESELF_APKNAME";
    public static final String UPDATE_URL = "UPDATESELF_UPDATEURL";

    public static String getDownloadPtah(Context context){
        return getMeteData(context, DOWNLOAD_PATH);
    }

    public static String getAPKName(Context context){
        return getMeteData(context, APK_NAME);
    }

    public static String getUpdateQueryUrl(Context context){
        return getMeteData(context, UPDATE_URL);
    }

    /**
     * The meta-data bundle is fetched by building a ComponentName for UpdateSelfService and
     * querying with GET_META_DATA. If the service is not found, the method returns null.
     * Bundle.getString also yields null for an absent key.
     */
    private static String getMeteData(Context context, String metadata) {
        try {
            ComponentName cn = new ComponentName(context, UpdateSelfService.class);
            ServiceInfo servicesInfo = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            return servicesInfo.metaData.getString(metadata);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the raw resource whose id CPResourceUtil resolves for the name "channel", and parses
     * it as Java properties. A missing key or an IOException both return "".
     */
    public static String getRawData(Context context, String rawName) {
        Properties prop = new Properties();
        InputStream fis = null;
        try {
            fis = context.getResources().openRawResource(CPResourceUtil.getRAWId(context, "channel"));
            prop.load(fis);
            // The value is returned from inside try, but the finally block still runs, so the
            // stream is always closed.
            return prop.getProperty(rawName, "");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * Uses the same properties parsing as getRawData, but the source is the asset file "channel".
     * It returns "" when the key is absent or the asset cannot be opened.
     */
    public static String getProductData(Context context, String rawName) {
        Properties prop = new Properties();
        AssetManager manager = context.getResources().getAssets();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(manager.open("channel"));
            prop.load(dis);
            return prop.getProperty(rawName, "");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
