/*
 * Drives the host app's self-update: a singleton exists only in the app's main process, listens
 * for connectivity changes and a repeating alarm, and hands query, download and install work to
 * UpdateManager. getInstance builds it once, arms the alarm, then checks whether a saved download
 * was installed and whether a first query is due. Every decision reads state saved through Util:
 * last query time, update frequency in hours, the saved DownloadInfo (whose state 2 blocks
 * automatic work) and the pid that owns it. Queries need boot time, network and the time plan;
 * automatic downloads also need Wi-Fi and battery. Builder saves caller settings under the same
 * main-process gate.
 */
package com.tallalix.updateself.update;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tallalix.updateself.UpdateSelfApplication;
import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.app.UpdateSelfReceiver;
import com.tallalix.updateself.custom.Configuration;
import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.SystemInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("InlinedApi")
public class UpdateMonitor {
	private static final String TAG = "UpdateMonitor";
	private static final String Version = "V23.1";

	public static final int UPDATE_RETRY_TIMES = 5;

	public static final int DEFAULT_UPDATE_FREQUENCY = 24;

	/**
	 * Action of the alarm broadcast built in getAlarmPendingIntent; the class name is appended to
	 * the prefix.
	 */
	public static final String MONITOR_INTENT_ACTION = "droi.updateself.timer" + UpdateMonitor.class.getName();
	public static final String KEY_MARK_FOR_NEXT_WIFI = "mark_next_wifi";

	/**
	 * A single worker thread, so query tasks submitted through getQueryRequestExecutor run one at
	 * a time in submission order.
	 */
	private static final ExecutorService sQueryRequestExecutor = Executors.newSingleThreadExecutor();
	private UpdateSelfReceiver mUpdateSelfReceiver = new UpdateSelfReceiver();

	/**
	 * Stays null in any process other than the main one, so every static entry point checks or
	 * tolerates a null instance.
	 */
	@SuppressLint("StaticFieldLeak")
	private static UpdateMonitor sInstance;
	private UpdateSelfApplication mUpdateSelfApplication;
	private UpdateManager mDownloadManager;
	private NotificationHelper mNotificationHelper;
	private NetworkHelper mNetworkHelper;

	private Context mContext;
	private AlarmManager mAlarmManager;

	/**
	 * Battery fraction passed to SystemInfo.isBatteryReliable before an automatic download; 0.2f
	 * is the value given.
	 */
	private static final float DOWNLOAD_AUTO_POWER_THRESHOLD = 0.2f;

	/**
	 * Keeps the application context so the singleton does not hold an Activity; receiver and
	 * network callback are registered once here, since the constructor runs only once per process.
	 */
	private UpdateMonitor(Context context) {
		this.mContext = context.getApplicationContext();
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Logcat.v(TAG, "UpdataSelf version is " + Version);

		toRegisterCommonReceiver();

		// The callback re-broadcasts network availability, which the runtime receiver also listens
		// for on newer SDKs.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			Logcat.v(TAG, "Use ConnectivityManager registerNetworkCallback start.");
			lisenerNetWorkForApi21Plus();
		}
	}

	private void toRegisterCommonReceiver() {
		// Above API 23 the receiver is registered at runtime.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			try {
				IntentFilter updateIntentFilter = new IntentFilter();
				updateIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				updateIntentFilter.addAction(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
				updateIntentFilter.addAction(UpdateSelfIntent.ACTION_CONNECTIVITY_CHANGE);
				updateIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
				// Integer.MAX_VALUE asks for the highest delivery priority the filter allows.
				updateIntentFilter.setPriority(Integer.MAX_VALUE);

				mContext.registerReceiver(mUpdateSelfReceiver, updateIntentFilter);
				Logcat.v("register mUpdateSelfReceiver... ok:");
			} catch (Exception err) {
				Logcat.e("register mUpdateSelfReceiver... err:" + err.toString());
			}
		}

	}

	/**
	 * An empty NetworkRequest matches any network; each onAvailable sends
	 * ACTION_CONNECTIVITY_CHANGE limited to this package, so only this app's receivers get it.
	 * Registration failures are logged and swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void lisenerNetWorkForApi21Plus() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
					new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							super.onAvailable(network);
							Logcat.v("registerNetworkCallback lisenerNetWorkForApi21Plus... onAvailable");
							Intent intent = new Intent(UpdateSelfIntent.ACTION_CONNECTIVITY_CHANGE);
							intent.setPackage(mContext.getPackageName());
							mContext.sendBroadcast(intent);
						}

						@Override
						public void onUnavailable() {
							Logcat.e("registerNetworkCallback lisenerNetWorkForApi21Plus... onUnavailable");
						}
					}
			);
		} catch (Exception e) {
			Logcat.e("registerNetworkCallback lisenerNetWorkForApi21Plus... err:" + e.toString());
		}
	}

	/**
	 * Uses the same SDK condition as toRegisterCommonReceiver, so it only unregisters a receiver
	 * that registration could have added.
	 */
	public void unRegisterCommonReceiver() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			if (null != mUpdateSelfReceiver) {
				mContext.unregisterReceiver(mUpdateSelfReceiver);
			}
		}
	}

	/**
	 * Outside the main process getInstance returns null and nothing else runs.
	 */
	public static void update(Context context) {
		getInstance(context);
		if (sInstance != null)
			doOtherInit(context);
	}

	/**
	 * Like update(Context), but also saves the entry activity name, only in the main process.
	 */
	public static void update(Context context, String entryActivityName) {
		getInstance(context);
		if (sInstance != null) {
			doOtherInit(context);
			Util.saveLauncherActivity(context, entryActivityName);
		}
	}

	/**
	 * The log tag is set on every call. Creation happens only in the main process and only once;
	 * sInstance is assigned before firstEnter because firstEnter calls getInstance again, and
	 * without the assignment that call would recurse.
	 */
	public static UpdateMonitor getInstance(Context context) {
		Logcat.setAppLog(Custom.getAPKName(context));

		if (isMainProcess(context) && sInstance == null) {
			Logcat.v(TAG, "sInstance = null , new it!!");
			sInstance = new UpdateMonitor(context);
			// The alarm is armed only when the saved first-enter flag is false.
			if (!Util.getFirstEnter(context))
				sInstance.startTimer();
			firstEnter(context);
		}
		return sInstance;
	}

	public WifiManager getWifiManager() {
		return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	public StatusBarManager getStatusBarManager() {
		return (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
	}

	/**
	 * Lazily created and not synchronized; callers are expected on one thread.
	 */
	public UpdateManager getUpdateManager() {
		if (mDownloadManager == null)
			mDownloadManager = new UpdateManager(mContext);
		return mDownloadManager;
	}

	public NotificationHelper getNotificationHelper() {
		if (mNotificationHelper == null) {
			mNotificationHelper = new NotificationHelper(mContext);
		}

		return mNotificationHelper;
	}

	public NetworkHelper getNetworkHelper() {
		if (mNetworkHelper == null) {
			mNetworkHelper = new NetworkHelper(mContext);
		}

		return mNetworkHelper;
	}

	/**
	 * Compares the process name found for this pid with the package name; any exception, or no
	 * matching process, gives false.
	 */
	public static boolean isMainProcess(Context context) {
		try {
			String currentProcessName = getCurrentProcesName(context.getApplicationContext());
			if (!TextUtils.equals(Util.getPackageName(context), currentProcessName))
				return false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null when no running process entry has this pid.
	 */
	private static String getCurrentProcesName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	/**
	 * Runs only when the saved pid is missing (negative) or belongs to another process. A
	 * DownloadInfo left in state 2 by that process is moved back to state 1, because state 2 would
	 * otherwise block every automatic query and download.
	 */
	private static void doOtherInit(Context context) {
		if (Util.getProgressPid(context) < 0 || Util.getProgressPid(context) != android.os.Process.myPid()) {
			Util.saveProgressPid(context, android.os.Process.myPid());
			DownloadInfo downloadinfo = Util.getDownloadInfo(context);
			// a download marked running by a previous process is reset
			if (downloadinfo != null && downloadinfo.state == 2) {
				Logcat.d(TAG, "getProgressPid is changed, reset!!");
				downloadinfo.state = 1;
				Util.saveDownloadInfo(context, downloadinfo);
			}
		}
	}

	private static void firstEnter(Context context) {
		checkUpdateSuccessed(context);
		doFirstCheck(context);
	}

	/**
	 * Returns false when boot time is too short, the network is down, or no query branch is taken.
	 * When the first-enter flag is false in the main process, a query starts regardless of the
	 * time plan; otherwise the plan decides, and dealQueryAndAutoDownload is asked to query only.
	 */
	public static boolean doFirstCheck(Context context) {
		if (!checkBootTime()) {
			return false;
		}

		if (!getInstance(context).getNetworkHelper().isNetEnable()) {
			return false;
		}

		Logcat.d(TAG, "is FirstEnter ? " + !(Util.getFirstEnter(context)));
		if (isMainProcess(context) && !Util.getFirstEnter(context)) {
			UpdateManager.updateServiceQueryNew(context);
		} else if (shouldExecuteQuery(context)) {
			dealQueryAndAutoDownload(context, true, false);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * True only once the device has been up longer than QUERY_ELAPSED_INTERVAL, which holds back
	 * queries right after boot.
	 */
	private static boolean checkBootTime() {
		return SystemClock.elapsedRealtime() > Configuration.Query.QUERY_ELAPSED_INTERVAL;
	}

	/**
	 * Query and download are gated separately; a started query returns at once, so a single call
	 * never starts both. If the query is refused, the download branch is still tried when
	 * allowedDownload is true.
	 */
	public static void dealQueryAndAutoDownload(Context context, boolean allowedQuery, boolean allowedDownload) {
		if (!getInstance(context).getNetworkHelper().isNetEnable()) {
			Logcat.v(TAG, "network error, Audo download disabled.");
			return ;
		}

		Logcat.v(TAG, "dealQueryAndAutoDownload allowedQuery : " + allowedQuery);

		if (allowedQuery) {
			if (!shouldExecuteQuery(context)) {
				Logcat.v(TAG, "Auto(Query), Not allowed by time plan.");
			} else if (!checkBootTime()) {
				Logcat.v(TAG, "Auto(Query), Not allowed by Boot time.");
			} else if (!checkAutoDownloadAllowed_downloadState(Util.getDownloadInfo(context))) {
				Logcat.v(TAG, "Auto(Query), Not allowed by downloading.....");
			} else {
				Logcat.d(TAG, "Auto(Query), Start Querying !!! Do querying...");
				UpdateManager.updateServiceQueryNew(context);
				return;
			}
		}

		// Automatic download adds Wi-Fi and battery checks on top of the time plan and download
		// state.
		if (allowedDownload) {
			if (!shouldExecuteQuery(context)) {
				Logcat.v(TAG, "Auto(Download), Not allowed by time plan.");
			} else if (!getInstance(context).getNetworkHelper().isWifiActive()) {
				Logcat.v(TAG, "Auto(Download), Not allowed by mobile-network condition.");
			} else if (!SystemInfo.isBatteryReliable(context, DOWNLOAD_AUTO_POWER_THRESHOLD)) {
				Logcat.v(TAG, "Auto(Download), Not allowed by battery condition.");
			} else if (!checkAutoDownloadAllowed_downloadState(Util.getDownloadInfo(context))) {
				Logcat.v(TAG, "Auto(Download), Not allowed by downloading.....");
			} else {
				UpdateManager.updateServiceStartDown(context);
			}
		}
	}

	/**
	 * Only state 2 refuses; a null info or any other state allows work.
	 */
	private static boolean checkAutoDownloadAllowed_downloadState(DownloadInfo info) {
		if (info == null) {
			Logcat.v(TAG, "Auto(Download), Not allowed by download info is null.....");
			return true;
		}

		switch (info.state) {
			case 2:
				return false;
			default:
				return true;
		}
	}

	/**
	 * With no network it collapses the status bar and shows a toast. Otherwise, unless a download
	 * is in state 2, it broadcasts ACTION_CANCEL_DIALOG to this package, then starts the download;
	 * ignore picks the service call that skips the mobile-network check.
	 */
	public static void startDownloadRightnow(Context context, boolean ignore) {
		if (!getInstance(context).getNetworkHelper().isNetEnable()) {
			Logcat.v(TAG, "network error, Audo download disabled.");
			getInstance(context).getStatusBarManager().collapsePanels();
			UiUtils.showToast(context, CPResourceUtil.getStringId(context, "updateself_network_error"));
			return ;
		}

		if (!checkAutoDownloadAllowed_downloadState(Util.getDownloadInfo(context))) {
			Logcat.v(TAG, "Auto(Download), Not allowed by downloading.....");
		}else{
			Intent intent = new Intent(UpdateSelfIntent.ACTION_CANCEL_DIALOG);
			intent.setPackage(context.getPackageName());
			context.getApplicationContext().sendBroadcast(intent);
			Logcat.v(TAG, "startDownloadRightnow is ignore mobile" + ignore);
			if (ignore) {
				UpdateManager.updateServiceIgnoreMobile(context);
			} else {
				UpdateManager.updateServiceStartDown(context);
			}
		}
	}

	/**
	 * Called once when the singleton is created. Success needs a saved old version other than -1,
	 * saved download info, and a higher current versionCode: old 10 and current 11 succeed, old 11
	 * and current 11 do not. On success it notifies, deletes the downloaded APK and clears all
	 * saved state; otherwise it asks the service to install now.
	 */
	@SuppressWarnings("deprecation")
	private static void checkUpdateSuccessed(Context context) {
		boolean updateSucessed = false;

		String pkgName = context.getPackageName();

		PackageInfo pkgInfo = Util.getPackageInfo(context, pkgName);

		int oldVersion = Util.getOldVersion(context);
		DownloadInfo downloadInfo = Util.getDownloadInfo(context);

		Logcat.d(TAG, "current version code " + pkgInfo.versionCode + " old version :" + oldVersion + ",downloadInfo:" + downloadInfo);
		if (oldVersion != -1 && downloadInfo != null) {
			updateSucessed = pkgInfo.versionCode > oldVersion; // update succeeded when the current version is newer
		}
		if (updateSucessed) {
			DownloadInfo preDownInfo = Util.getDownloadInfo(context);
			if(preDownInfo == null){
				return;
			}

			Logcat.d(TAG, "checkUpdateSuccessed need notify install success preDownInfo.type:" + preDownInfo.type);
			NotificationHelper notificationHelper = getInstance(context).getNotificationHelper();
			notificationHelper.notifyInstallSuccess();
			// delete the downloaded apk
			File preApkFile = preDownInfo.getApkFile(context);
			if (preApkFile.exists()) {
				preApkFile.delete();
			}
			Util.ClearAllSaveInfo(context);
		} else {
			UpdateManager.updateServiceInstallNow(context);
		}
	}

	public static void enterApplication(Context context) {
		Util.saveEnrtyInfo(context, true);
	}

	public static void leaveApplication(Context context) {
		Util.saveEnrtyInfo(context, false);
	}

	public static void setDefaultNotifyIcon(Context context, int iconId) {
		Util.saveDefaultIcon(context, iconId);
	}

	public static boolean getAutoUpdate(Context context) {
		return Util.isAutoUpdate(context);
	}

	public static void setAutoUpdate(Context context, boolean isAutoUpdte) {
		Util.setAutoUpdate(context, isAutoUpdte);
	}

	/**
	 * Does nothing outside the main process, where getInstance returns null.
	 */
	public static void doManualUpdate(Context context) {
		if (getInstance(context) != null) {
			UpdateManager.updateServiceManualQueryNew(context);
		}
	}

	/**
	 * Wraps the Application only on the first call; later calls keep the first wrapper.
	 */
	public void registerApplication(Application app) {
		if (mUpdateSelfApplication == null) {
			mUpdateSelfApplication = new UpdateSelfApplication(app);
		}
	}

	public void finishApp() {
		if (mUpdateSelfApplication != null) {
			mUpdateSelfApplication.finishApp();
		}
	}

	public static ExecutorService getQueryRequestExecutor() {
		return sQueryRequestExecutor;
	}

	/**
	 * Every setter saves its value only when the monitor exists, that is, in the main process, and
	 * returns this for chaining.
	 */
	public static class Builder {
		private UpdateMonitor mUpdateMonitor = null;
		private Context mBuilderContext = null;

		public static Builder getInstance(Context context) {
			return new Builder(context);
		}

		/**
		 * Creating a Builder also creates the singleton and runs the pid check from doOtherInit.
		 */
		public Builder(Context context) {
			mUpdateMonitor = UpdateMonitor.getInstance(context);
			mBuilderContext = context;
			if (mUpdateMonitor != null) {
				doOtherInit(context);
			}
		}


		public Builder registerApplication(Application app) {
			if (mUpdateMonitor != null) {
				mUpdateMonitor.registerApplication(app);
			}

			return this;
		}


		public Builder setApplicationIsServices(boolean isService) {
			if (mUpdateMonitor != null) {
				Util.saveAppType(mBuilderContext, isService);
			}

			return this;
		}

		public Builder setDefaultNotifyIcon(int icon) {
			if (mUpdateMonitor != null) {
				UpdateMonitor.setDefaultNotifyIcon(mBuilderContext, icon);
			}

			return this;
		}

		public Builder setChannelID(String channelId) {
			if (mUpdateMonitor != null) {
				Util.saveChannelId(mBuilderContext, channelId);
			}

			return this;
		}

		public Builder setCustomerID(String customerId) {
			if (mUpdateMonitor != null) {
				Util.saveCustomerId(mBuilderContext, customerId);
			}

			return this;
		}

		public Builder setAppIsLauncher(boolean launchered) {
			if (mUpdateMonitor != null) {
				Util.saveLauncherType(mBuilderContext, launchered);
			}

			return this;
		}

		/**
		 * Returns null outside the main process.
		 */
		public UpdateMonitor complete() {
			return mUpdateMonitor;
		}
	}

	/**
	 * Cancels any earlier alarm, then schedules the first run for the hours still missing from the
	 * last query. With interval 24 and a last query 10 hours ago, remainTime is 14, so it fires in
	 * 14 hours and then every 24 hours. Interval 0 repeats daily instead.
	 */
	public synchronized void setTimerRepeating(int interval) {
		Logcat.d(TAG, "set Timer interval = " + interval);
		PendingIntent pendingIntent = getAlarmPendingIntent();
		// abs also covers a last query older than the interval: interval 24 and 30 hours elapsed
		// give remainTime 6. Interval 0 with 5 hours elapsed gives 5.
		long remainTime = Math.abs(interval - getDeltaOfHour(mContext));
		long firstTime = SystemClock.elapsedRealtime();
		// Removes the earlier alarm before setting a new one so only one repeating alarm stays
		// armed.
		mAlarmManager.cancel(pendingIntent);

		Logcat.d(TAG, "timer interval = " + interval + ",remainTime = " + remainTime + ", " + getDeltaOfHour(mContext));
		if (interval == 0) {
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstTime + remainTime * 60 * 60 * 1000,
					Configuration.Query.QUERY_TIMING_INTERVAL, pendingIntent);
		} else {
			// remainTime is long, so its hour product stays in long; the 1000L keeps interval's
			// product in long too.
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstTime + remainTime * 60 * 60 * 1000,
					interval * 60 * 60 * 1000L, pendingIntent);
		}
	}

	public void cancelTimer() {
		mAlarmManager.cancel(getAlarmPendingIntent());
	}

	public void startTimer() {
		HttpManager.NewUpdateInfo newUpdateInfo = Util.loadUpdateInfo(mContext);
		setTimerRepeating(newUpdateInfo.updateFrequency);
	}

	/**
	 * Builds an explicit broadcast to UpdateSelfReceiver with request code 0; FLAG_CANCEL_CURRENT
	 * cancels an earlier matching PendingIntent and returns a new one on each call.
	 */
	private PendingIntent getAlarmPendingIntent() {
		Intent timerConfigAction = new Intent(mContext, UpdateSelfReceiver.class);
		timerConfigAction.setAction(MONITOR_INTENT_ACTION);
		return PendingIntent.getBroadcast(mContext, 0, timerConfigAction,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * True when whole hours since the last query reach the frequency: frequency 24 with 25 hours
	 * passed is true, with 23 hours it is false. A frequency of 0 is always true.
	 */
	public static boolean shouldExecuteQuery(Context context) {
		HttpManager.NewUpdateInfo newUpdateInfo = Util.loadUpdateInfo(context);
		long timeGap = getDeltaOfHour(context);
		Logcat.e(TAG, "should do Query ? timeGap = " + timeGap + ", updateFrequency = " + newUpdateInfo.updateFrequency);
		return timeGap >= newUpdateInfo.updateFrequency;
	}

	/**
	 * Returns whole hours between now and the saved last query time, rounded down, so 90 minutes
	 * gives 1. Any exception leaves the result at 0.
	 */
	private static long getDeltaOfHour(Context context) {
		long deltaHour = 0;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// Formatting and parsing back drops the milliseconds, so now has whole-second
			// precision.
			Date now = simpleDateFormat.parse(simpleDateFormat.format(new Date()));

			long lastQueryTime = Util.getLastQueryTime(context);
			// abs makes a saved time in the future count the same as one in the past.
			long delta = Math.abs(now.getTime() - lastQueryTime);
			if (delta > 0) {
				deltaHour = delta / (60 * 60 * 1000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return deltaHour;
	}

	/**
	 * Plain field with no checks; set and read through the two accessors below.
	 */
	private int mShowDialogId = 0;

	public void setShowDialogId(int id) {
		mShowDialogId = id;
	}

	public int getShowDialogId() {
		return mShowDialogId;
	}
}
