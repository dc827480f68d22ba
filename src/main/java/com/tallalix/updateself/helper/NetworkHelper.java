/*
 * Network helpers for the update code. Static methods build HttpURLConnections with timeouts and a
 * proxy on mobile data, spot WAP connections, cache the Wi-Fi MAC, and check connectivity-change
 * broadcasts. An instance wraps ConnectivityManager and maps the active network to this class's
 * own TYPE_ codes. getNetTypeString and the is... checks each make a fresh getNetType call. Failed
 * system lookups are swallowed and reported as no network, no proxy or -1.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public final class NetworkHelper {

	private static final String TAG = "NetworkHelper";
	/**
	 * if there is no connectivity, it returns disable
	 */
	public static final int NETWORK_DISABLE = 0;
	/**
	 * These are this class's own codes returned by getNetType, not ConnectivityManager types.
	 */
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_CHN_UNICOM_WAP = 3;
	public static final int TYPE_WIMAX = 4;
	public static final int TYPE_UNKNOWN = 5;
	/**
	 * Marks sWifiMac as not yet read; getLocalMacAddress queries the system again while it holds
	 * this value.
	 */
	public static final String DEFAULT_WIFI_MAC = "TYDTECHDEFAULTWIFIMAC";
	/**
	 * In milliseconds: 10 s to connect and 30 s between reads, used by the two-argument
	 * createHttpConnection.
	 */
	public static final int CONNECTION_TIMEOUT = 10 * 1000;
	public static final int CONNECTION_SO_TIMEOUT = 30 * 1000;

	public static HttpURLConnection createHttpConnection(Context context, String url) throws MalformedURLException, IOException {
		return createHttpConnection(context, url, CONNECTION_TIMEOUT, CONNECTION_SO_TIMEOUT);
	}

	public static HttpURLConnection createHttpConnection(Context context,
                                                         String url, int connTimeout, int soTimeout) throws MalformedURLException, IOException {
		HttpURLConnection conn = null;
		URL uri = new URL(url);
		// getProxy returns non-null only on mobile data with a system default host and a positive
		// port; otherwise a direct connection is opened.
		Proxy proxy = getProxy(context);
		Log.e("updateSelf","createHttpConnection mProxy = " + proxy);
		if (proxy != null) {
			conn = (HttpURLConnection) uri.openConnection(proxy);
		} else {
			conn = (HttpURLConnection) uri.openConnection();
			Log.e("updateSelf","createHttpConnection connection = " + conn.hashCode());
		}
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(soTimeout);
		return conn;
	}

	public static boolean isWapConnection(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the mobile network is inspected. The result is true when it is connected and its
		// extra info contains "wap", matched case-sensitively.
		NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && (netInfo.getState() == NetworkInfo.State.CONNECTED)) {
			String extraInfo = netInfo.getExtraInfo();
			if (extraInfo != null) {
				return extraInfo.contains("wap");
			}
		}
		return false;
	}

	public static String CONNECTION_MOBILE_DEFAULT_HOST = "10.0.0.172";
	public static int CONNECTION_MOBILE_DEFAULT_PORT = 80;

	/**
	 * Builds an HTTP proxy from the system's default proxy host and port, but only when the active
	 * network is mobile. Wi-Fi, no network, an empty host, a port of 0 or less, or any exception
	 * give null.
	 */
	private static Proxy getProxy(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo ni = connectivity.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					String host = android.net.Proxy.getDefaultHost();
					int port = android.net.Proxy.getDefaultPort();
					if (TextUtils.isEmpty(host) || port <= 0) {
						return null;
					}
					InetSocketAddress sa = new InetSocketAddress(host, port);
					return new Proxy(Proxy.Type.HTTP, sa);
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	private static final String CHN_UNICOM_3GWAP = "3gwap";

	private static final String CHN_UNICOM_WAP = "uniwap";

	private Context mContext;

	private ConnectivityManager mConnectManager;

	public NetworkHelper(Context context) {
		mContext = context;
		mConnectManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * An unavailable network and any exception both give NETWORK_DISABLE. Every mobile subtype
	 * maps to TYPE_MOBILE unless the extra info equals "3gwap" or "uniwap" exactly, which gives
	 * TYPE_CHN_UNICOM_WAP.
	 */
	public int getNetType() {
		try {
			NetworkInfo info = mConnectManager.getActiveNetworkInfo();
			if (info == null) {
				return NETWORK_DISABLE;
			}
			if (!info.isAvailable()) {
				return NETWORK_DISABLE;
			}
			int nType = info.getType();
			switch (nType) {
			case ConnectivityManager.TYPE_WIFI:
				return TYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				String apn = info.getExtraInfo();
				if (CHN_UNICOM_3GWAP.equals(apn) || CHN_UNICOM_WAP.equals(apn)) {
					return TYPE_CHN_UNICOM_WAP;
				}
				return TYPE_MOBILE;
			case ConnectivityManager.TYPE_WIMAX:
				return TYPE_WIMAX;
			default:
				return TYPE_UNKNOWN;
			}
		} catch (Exception e) {
			return NETWORK_DISABLE;
		}
	}

	/**
	 * Both mobile codes, plain and WAP, report "mobile".
	 */
	public String getNetTypeString() {
		int type = getNetType();
		String connectState = "";
		switch (type) {
		case NETWORK_DISABLE:
			connectState = "none";
			break;
		case TYPE_MOBILE:
		case TYPE_CHN_UNICOM_WAP:
			connectState = "mobile";
			break;
		case TYPE_WIFI:
			connectState = "wifi";
			break;
		case TYPE_WIMAX:
			connectState = "wimax";
			break;
		default:
			connectState = "unknown";
			break;
		}
		return connectState;
	}

	public boolean isChinaUnicomWap() {
		return getNetType() == TYPE_CHN_UNICOM_WAP;
	}

	/**
	 * A WAP mobile connection returns false here because it has its own code.
	 */
	public boolean isMobileActive() {
		return getNetType() == TYPE_MOBILE;
	}

	public boolean isWifiActive() {
		return getNetType() == TYPE_WIFI;
	}

	public boolean isNetEnable() {
		return getNetType() != NETWORK_DISABLE;
	}

	/**
	 * Cached for the process lifetime; once a real address is stored, the system is not queried
	 * again.
	 */
	public static String sWifiMac = DEFAULT_WIFI_MAC;

	public static String getLocalMacAddress(Context context) {
		if (!sWifiMac.equals(DEFAULT_WIFI_MAC)) {
			return sWifiMac;
		}
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Only a non-null address replaces the cache. An empty one is reset below to
			// DEFAULT_WIFI_MAC, so the next call retries.
			if (wifiInfo.getMacAddress() != null) {
				sWifiMac = wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
		}

		if (TextUtils.isEmpty(sWifiMac)) {
			sWifiMac = DEFAULT_WIFI_MAC;
		}
		return sWifiMac;
	}

	/**
	 * Returns the ConnectivityManager type of the active network only when the broadcast's network
	 * info is CONNECTED and the active network is available, connected and of the same type. A
	 * Wi-Fi broadcast while mobile is active gives -1. A missing extra or any exception also gives
	 * -1.
	 */
	public static int getAvailableNetworkType(Context context, Intent intent) {
		try {
			int type = -1;
			ConnectivityManager connetManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo intentNetworkInfo = (NetworkInfo) intent.getExtras()
					.get(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean intentConnected = intentNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
			final NetworkInfo activeNetworkInfo = connetManager
					.getActiveNetworkInfo();
			boolean activeConnected = activeNetworkInfo != null
					&& activeNetworkInfo.isAvailable()
					&& activeNetworkInfo.isConnected();
			boolean connected = intentConnected
					&& activeConnected
					&& intentNetworkInfo.getType() == activeNetworkInfo
							.getType();
			if (!connected) {
				return type;
			} else {
				return activeNetworkInfo.getType();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
