/*
 * Runs the app's self-update flow as a started service. Each start intent may carry a message
 * code, which is posted to one main-thread Handler. That Handler drives the version query,
 * starting or resuming the APK download, update dialogs and notifications, install, and stopping
 * the service. Queries run as an AsyncTask on the monitor's executor: the background step persists
 * query time and download info, and the post-execute step posts follow-up messages, including
 * immediate retries up to a limit. Download results arrive through onFinished, registered in
 * onCreate, which maps them to install, notification or dialog messages. Shared state lives mostly
 * in Util's persisted update and download info; only the query-busy and manual flags are fields.
 */
package com.tallalix.updateself.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.tallalix.updateself.activity.UpdateDialogActivity;
import com.tallalix.updateself.custom.Configuration;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.FileManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.SystemInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.UiCountUtils;

import java.io.File;

/**
 * Receives download results from UpdateManager as a DownloadListener under the key TAG, and turns
 * them into the same Handler messages that start intents use.
 */
public class UpdateSelfService extends Service implements UpdateManager.DownloadListener {
    // 更新log TAG
    public static final String TAG = "updateSelf";
    // 启动Service的flag
    public static final String START_FLAG = "startFlag";

    /**
     * Application context, used for every Util, FileManager, dialog and notification call, so
     * those calls do not hold the service instance itself.
     */
    private Context mContext;
    /**
     * These four come from UpdateMonitor in onCreate and stay null when the monitor is null; the
     * Handler cases that use mNotificationHelper do not check for null.
     */
    private UpdateManager mDownManager;
    private UpdateMonitor mUpdateMonitor;
    private NotificationHelper mNotificationHelper;
    private NetworkHelper mNetworkHelper;

    /**
     * Binding is not supported; the service is driven only through startService intents and its
     * own Handler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logcat.d(TAG, "init from UpdateSelfService pid = " + android.os.Process.myPid());

        // Taken before the monitor lookup because every later persisted-state call in this class
        // goes through mContext.
        mContext = getApplicationContext();
        mUpdateMonitor = UpdateMonitor.getInstance(this);
        // If UpdateMonitor.getInstance returns null, the helper fields stay null.
        // startQueryProcess then returns early because mUpdateMonitor is null, and onDestroy
        // skips the observer.
        if (mUpdateMonitor != null) {
            mNotificationHelper = mUpdateMonitor.getNotificationHelper();
            mDownManager = mUpdateMonitor.getUpdateManager();
            // Registration uses the key TAG; onDestroy unregisters with the same key and
            // reShowProgressDialog checks it, so the three must stay in step.
            mDownManager.registerObserver(TAG, this);
            mNetworkHelper = mUpdateMonitor.getNetworkHelper();
        }
    }

    /**
     * Deprecated lifecycle hook kept only to call super; all start handling is in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        Logcat.d(TAG, "UpdateService onDestroy");
        // Mirrors the foreground setup in onStartCommand: with the global setting allowing it
        // (missing counts as 1), the pending removal is cancelled and the foreground notification
        // dropped at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Settings.Global.getInt(getContentResolver(), "allow_foreground_service", 1) == 1) {
                if (mHandler != null && mHandler.hasMessages(MSG_REMOVE_FOREGROUND_NOTIFICATION)) {
                    mHandler.removeMessages(MSG_REMOVE_FOREGROUND_NOTIFICATION);
                }
                stopForeground(true);
            }
        }
        // A download saved in state 2 (the same state reShowProgressDialog reopens the progress
        // dialog for) is switched to paused and saved, so the persisted record does not show it as
        // still running once the service is gone.
        DownloadInfo downInfo = Util.getDownloadInfo(this);
        if (downInfo != null) {
            if (downInfo.state == 2) {
                downInfo.downloadPaused();
                Util.saveDownloadInfo(mContext, downInfo);
            }
        }
        if (mDownManager != null) {
            mDownManager.unregisterObserver(TAG);
        }
        // Clearing the monitor makes startQueryProcess and the UPDATE_QUERY_FINISHED case do
        // nothing if a message is still delivered after destruction.
        mUpdateMonitor = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android O and later the service is briefly made foreground on each start, so it can
        // run while the app is in the background; the whole block is wrapped so any failure only
        // logs and the start flag is still dispatched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (Settings.Global.getInt(getContentResolver(),
                        "allow_foreground_service", 1) == 1) { // 1 allow，0 disallow， background：not suport

                    // Cancelling the pending removal restarts the 6.5 s window from this start, so
                    // back-to-back starts keep the notification up until 6.5 s after the last one.
                    if (mHandler.hasMessages(MSG_REMOVE_FOREGROUND_NOTIFICATION)) {
                        mHandler.removeMessages(MSG_REMOVE_FOREGROUND_NOTIFICATION);
                    }

                    // The channel id and its visible name are the same string; creating a channel
                    // that already exists with this id does not add a second one.
                    String CHANNEL_ONE_ID = "自更新";
                    String CHANNEL_ONE_NAME = "自更新";

                    Notification.Builder builder = new Notification.Builder(mContext);
                    // Minimum importance, no lights, no badge and secret lockscreen visibility
                    // keep the required foreground notification as unobtrusive as the platform
                    // allows.
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);
                    notificationChannel.enableLights(false);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    //creat notification channel
                    NotificationManager manager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);

                    // Without a NotificationManager the service is not made foreground, and no
                    // removal message is queued.
                    if(manager != null) {
                        manager.createNotificationChannel(notificationChannel);

                        builder.setChannelId(CHANNEL_ONE_ID);
                        // Notification id 1 with an otherwise empty builder; the removal message
                        // below takes it down again.
                        startForeground(
                                1,
                                builder.build()
                        );

                        // Handled by the MSG_REMOVE_FOREGROUND_NOTIFICATION case, which checks the
                        // setting again before calling stopForeground.
                        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_FOREGROUND_NOTIFICATION, 6500L);

                    }
                }
            } catch (Exception err) {
                Logcat.e(TAG, "startForeground(1, builder.build() ) err:" + err.toString());
            }
        }

        Logcat.d(TAG, "intent = " + intent);
        // A null intent or a missing START_FLAG extra (read as -1) posts nothing; any other value
        // is used directly as a Handler message code.
        if (intent != null) {
            int startFlag = intent.getIntExtra(START_FLAG, -1);
            Logcat.d(TAG, "startFlag = " + startFlag);

            if (startFlag != -1) {
                // Dropping an already queued message with the same code makes repeated starts
                // collapse. For example, two starts with 1001 that arrive before the Handler runs
                // produce a single query.
                if (mHandler.hasMessages(startFlag))
                    mHandler.removeMessages(startFlag);
                mHandler.sendEmptyMessage(startFlag);
            }
        }
        super.onStartCommand(intent, flags, startId);
        // Not sticky: if the process is killed, the service is not recreated with a null intent;
        // callers must start it again with a flag.
        return START_NOT_STICKY;
    }

    /**
     * Message codes are grouped by hundreds: 1xxx query, 2xxx download commands, 3xxx download
     * status and dialogs, 4001 install, 5001 stop, 6xxx toasts and foreground removal. The public
     * ones are the values callers put in START_FLAG.
     */
    public static final int MSG_QUERY_UPDATE = 1001;
    private static final int MSG_QUERY_RETRY = 1002;
    private static final int MSG_UPDATE_RETRY_TIMES = 1003;
    private static final int UPDATE_QUERY_FINISHED = 1004;
    public static final int MSG_MANUAL_QUERY = 1005;

    public static final int MSG_START_DOWNLOAD = 2001;
    public static final int MSG_RESUME_DOWNLOAD = 2002;
    public static final int MSG_IGNORE_DATA_TRAFFIC = 2003;
    public static final int MSG_IGNORE_MOBILE_DOWNLOAD = 2004;

    public static final int MSG_DOWNLOAD_APP = 3001;
    public static final int MSG_DOWNLOAD_NOT_NETWORK = 3002;
    public static final int MSG_DOWNLOAD_NOT_WIFI = 3003;
    public static final int MSG_DOWNLOAD_PROGRESS = 3004;
    public static final int MSG_DOWNLOAD_CONNERROR = 3005;
    public static final int MSG_DOWNLOAD_RE_PROGRESS = 3006;

    public static final int MSG_INSTALL_NOW = 4001;
    public static final int MSG_STOP_SELF = 5001;

    private static final int MSG_TOAST_NO_NEW = 6001;
    private static final int MSG_TOAST_HTTP_ERROR = 6002;
    private static final int MSG_REMOVE_FOREGROUND_NOTIFICATION = 6003;

    /**
     * Built as a field initializer while the service is constructed, so it is bound to the main
     * looper. Every case runs there, including the dialog and toast calls. The callback always
     * returns false, so the Handler's own empty handleMessage also runs.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logcat.d(TAG, "handleMessage msg what is:" + msg.what);
            switch (msg.what) {

                case MSG_QUERY_UPDATE:// 1001  查询是否更新
                    startQueryProcess();
                    break;

                case MSG_QUERY_RETRY: {// 1002 请求重试
                    // arg1 holds the count of the attempt that failed; the retry runs with one
                    // more. For example, a first attempt with count 0 fails, posts arg1 = 0, and
                    // the retry runs with count 1.
                    int count = msg.arg1;
                    queryRetry(count + 1);
                    break;
                }

                case UPDATE_QUERY_FINISHED: {// 1004
                    // Rearms the repeating query timer from the server's updateFrequency, or from
                    // the default when no update info is stored. It then frees the busy flag so
                    // startQueryProcess can start a new chain, and records the query time.
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    if (mUpdateMonitor != null) {
                        if (info == null) {
                            // 设置下次查询时间
                            mUpdateMonitor.setTimerRepeating(UpdateMonitor.DEFAULT_UPDATE_FREQUENCY);
                        } else {
                            mUpdateMonitor.setTimerRepeating(info.updateFrequency);
                        }
                        mQueryFinished = true;
                        Util.markQueryTimeNow(mContext);
                    }
                    break;
                }

                case MSG_MANUAL_QUERY:// 1005
                    // Once set, mManaulIgnore is never set back to false in this class, so for the
                    // rest of this service instance every query bypasses the auto-update setting
                    // and shows result toasts.
                    mManaulIgnore = true;
                    startQueryProcess();
                    break;

                case MSG_START_DOWNLOAD: {// 2001
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    if (info == null) {
                        return false;
                    }
                    // Policies 4 and 5 download in the background; startDownNewUpdate then saves
                    // download type 2 instead of 1.
                    boolean isBg = false;
                    if (info.policy == 4 ||
                            info.policy == 5) {
                        isBg = true;
                    }

                    startDownNewUpdate(info, isBg);
                    break;
                }

                case MSG_RESUME_DOWNLOAD:// 2002
                    resumeDownNewUpdate();
                    break;

                // 2003 keeps the Wi-Fi requirement and 2004 waives it; both go through the same
                // network and existing-file checks in downloadIgnoreDataTraffic.
                case MSG_IGNORE_DATA_TRAFFIC:// 2003
                    downloadIgnoreDataTraffic(false);
                    break;

                case MSG_IGNORE_MOBILE_DOWNLOAD: {//2004
                    downloadIgnoreDataTraffic(true);
                    break;
                }

                case MSG_DOWNLOAD_APP: {// 3001
                    // When isDismissDialog is true the dialog is skipped and nothing else is done;
                    // otherwise dialog mode 5 is shown.
                    if (isDismissDialog()) {
                        break;
                    }
                    UpdateDialogActivity.show(mContext, 5, null);
                    break;
                }

                case MSG_DOWNLOAD_NOT_NETWORK: {// 3002
                    // No-network handling: nothing for missing info or background policies (4, 5).
                    // Policy 2 only gets the paused notification. Other policies also get dialog
                    // mode 3, unless isDismissDialog suppresses both.
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    if (info == null
                            || info.policy == 4
                            || info.policy == 5) {
                        return false;
                    }
                    if (info.policy == 2) {
                        mNotificationHelper.notifyUpdatePaused(false);
                        return false;
                    }

                    if (isDismissDialog()) {
                        break;
                    }
                    mNotificationHelper.notifyUpdatePaused(false);
                    UpdateDialogActivity.show(mContext, 3, null);
                    break;
                }

                case MSG_DOWNLOAD_CONNERROR: {// 3005
                    // Same pattern as the no-network case, but it shows dialog mode 6.
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    if (info == null
                            || info.policy == 4
                            || info.policy == 5) {
                        return false;
                    }
                    if (info.policy == 2) {
                        mNotificationHelper.notifyUpdatePaused(false);
                        return false;
                    }
                    if (isDismissDialog()) {
                        break;
                    }
                    mNotificationHelper.notifyUpdatePaused(false);
                    UpdateDialogActivity.show(mContext, 6, null);
                    break;
                }

                case MSG_DOWNLOAD_NOT_WIFI: {// 3003
                    // Unlike the two cases above, a suppressed dialog still posts the paused
                    // notification, and only policy 1 shows dialog mode 2. The notification flag
                    // here is true, while the other pause paths pass false.
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    if (info == null
                            || info.policy == 4
                            || info.policy == 5) {
                        return false;
                    }
                    if (info.policy == 2) {
                        mNotificationHelper.notifyUpdatePaused(true);
                        return false;
                    }

                    if (isDismissDialog()) {
                        mNotificationHelper.notifyUpdatePaused(true);
                        return false;
                    }

                    if (info.policy == 1) {
                        mNotificationHelper.notifyUpdatePaused(true);
                        UpdateDialogActivity.show(mContext, 2, null);
                    }
                    break;
                }

                case MSG_DOWNLOAD_PROGRESS: {// 3004
                    if (isDismissDialog()) {
                        break;
                    }
                    UpdateDialogActivity.show(mContext, 4, null);
                    break;
                }

                case MSG_DOWNLOAD_RE_PROGRESS: {// 3006
                    // Sent when an activity is re-entered; it reposts the progress dialog only for
                    // a running policy-1 download.
                    reShowProgressDialog();
                    break;
                }

                case MSG_INSTALL_NOW: {// 4001
                    // The pending stop is removed and reposted, so exactly one stopSelf is queued,
                    // and it runs after this install call returns.
                    FileManager.installApkFile(mContext);
                    mHandler.removeMessages(MSG_STOP_SELF);
                    mHandler.obtainMessage(MSG_STOP_SELF).sendToTarget();
                }
                break;

                case MSG_STOP_SELF:// 5001
                    UpdateSelfService.this.stopSelf();
                    break;

                case MSG_TOAST_NO_NEW:// 6001
                    Toast.makeText(UpdateSelfService.this,
                            CPResourceUtil.getStringId(mContext,"updateself_no_new"), Toast.LENGTH_SHORT).show();
                    break;

                case MSG_TOAST_HTTP_ERROR:// 6002
                    Toast.makeText(UpdateSelfService.this,
                            CPResourceUtil.getStringId(mContext, "updateself_network_error"), Toast.LENGTH_SHORT).show();
                    break;

                case MSG_REMOVE_FOREGROUND_NOTIFICATION:
                    // The setting is checked again at delivery time, so the notification stays if
                    // foreground use was disallowed after it was started.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                            (Settings.Global.getInt(getContentResolver(), "allow_foreground_service", 1) == 1)) {
                        stopForeground(true);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Returns true when a dialog should not be shown. That needs three things: the app is not in
     * services mode (isAppIsServices), it is not currently visible, and no update dialog is
     * already visible. Launcher-type apps count as visible from UiCountUtils.isForeground(); other
     * apps count as visible from getEnrtyInfo. Example: services mode off, launcher type, not in
     * foreground, no dialog shown gives true, so the caller skips its dialog.
     */
    private boolean isDismissDialog() {
        Logcat.v(TAG, "Util.isAppIsServices(mContext):" + Util.isAppIsServices(mContext) + "\n" +
                "Util.getEnrtyInfo(mContext):" + Util.getEnrtyInfo(mContext) + "\n" +
                "Util.getDialogVisible(mContext):" + Util.getDialogVisible(mContext) + "\n" +
                " (Util.isLauncerType(mContext):" + Util.isLauncerType(mContext) + "\n" +
                "UiCountUtils.isForeground():" + UiCountUtils.isForeground());
        return ((!Util.isAppIsServices(mContext)) &&
                (Util.isLauncerType(mContext) ? !(UiCountUtils.isForeground()) : !Util.getEnrtyInfo(mContext))
                && !Util.getDialogVisible(mContext));
    }

    /**
     * mQueryFinished allows only one query chain at a time: startQueryProcess clears it, and only
     * the UPDATE_QUERY_FINISHED case sets it again. mManaulIgnore marks that a manual query was
     * requested.
     */
    private boolean mQueryFinished = true;
    private boolean mManaulIgnore = false;

    private synchronized void startQueryProcess() {
        if (mUpdateMonitor == null) {
            return;
        }

        Logcat.d(TAG, "mQueryFinished = " + mQueryFinished);
        // A query request that arrives while a chain is still running is dropped, not queued.
        if (mQueryFinished) {
            mQueryFinished = false;
            queryRetry(0);
        }
    }

    /**
     * count is the attempt number within the chain; 0 marks the first attempt, which is the only
     * one subject to the 5 s guard in doInBackground.
     */
    private void queryRetry(int count) {
        try {
            new QueryAsyncTask(count).executeOnExecutor(UpdateMonitor.getQueryRequestExecutor());
        } catch (Exception e) {
            e.printStackTrace();
            Logcat.e(TAG, "queryRetry ERROR count = " + count + ", " + e.getMessage());
        }
    }

    private class QueryAsyncTask extends AsyncTask<Void, Void, Integer> {
        final int mCount;

        public QueryAsyncTask(int count) {
            mCount = count;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Logcat.d(TAG, "doInBackground count = " + mCount);
            int retCode = UpdateManager.QueryRes.UNINTIAL;
            // With auto-update off and no manual request the result stays UNINTIAL; onPostExecute
            // then only posts UPDATE_QUERY_FINISHED, which frees the chain and rearms the timer.
            if (!Util.isAutoUpdate(mContext) && !mManaulIgnore) {
                return retCode;
            }

            // A missing network counts as HTTP_ERROR, so onPostExecute retries it immediately with
            // no delay, just like a failed request.
            if (!mNetworkHelper.isNetEnable()) {
                retCode = UpdateManager.QueryRes.HTTP_ERROR;
                return retCode;
            }

            try {
                long currentTime = System.currentTimeMillis();
                // The timestamp is written before the network call, so a second chain started while
                // the first is still running is skipped; the guard holds for a chain's first attempt
                // only, so its retries run. Math.abs also skips a stored time up to 5 s in the
                // future. Example: last query at 10000 ms, now 13000 ms, difference 3000 <= 5000,
                // so a first attempt returns -1.
                if (mCount == 0 && Math.abs(currentTime - Util.getQueryTime(mContext)) <= Configuration.Query.QUERY_DELAY_INTERVAL) {
                    // 5 seconds
                    Logcat.v(TAG, "***queryUpdate time too short "
                            + (currentTime - Util.getQueryTime(mContext)));
                    return retCode;
                }
                Util.setQueryTime(mContext, currentTime);

                // After FOUND_NEW the update info is read back from Util rather than returned by
                // queryUpdate.
                retCode = mDownManager.queryUpdate();
                if (UpdateManager.QueryRes.FOUND_NEW == retCode) {
                    HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
                    // A positive result keeps the existing download record. A result of 2 also
                    // resumes it at once, and any other positive value just returns FOUND_NEW.
                    // Zero or less clears the record and starts over according to the policy.
                    int resultCode = FileManager.deleteUnuselessFile(mContext, info);

                    if (resultCode > 0) {
                        if (resultCode == 2) {
                            resumeDownNewUpdate();
                        }
                        return retCode;
                    } else {
                        Util.clearDownloadInfo(mContext);
                        if (info != null) {
                            // Policies 1 and 2 both post MSG_DOWNLOAD_APP, which shows dialog mode
                            // 5 unless isDismissDialog suppresses it.
                            if (info.policy == 1) {
                                mHandler.removeMessages(MSG_DOWNLOAD_APP);
                                mHandler.obtainMessage(MSG_DOWNLOAD_APP).sendToTarget();
                            } else if (info.policy == 2) {
                                mHandler.removeMessages(MSG_DOWNLOAD_APP);
                                mHandler.obtainMessage(MSG_DOWNLOAD_APP).sendToTarget();
                            } else if (info.policy == 4 ||
                                    info.policy == 5) {
                                // 电池电量不足20%就不做这个动作
                                boolean isBatteryReliable = SystemInfo
                                        .isBatteryReliable(mContext, Configuration.Download.DOWNLOAD_AUTO_POWER_THRESHOLD);
                                if (isBatteryReliable) {
                                    // startDownNewUpdate saves its own DownloadInfo; the save
                                    // below then writes a record built from the same values again.
                                    startDownNewUpdate(info, true);
                                } else {
                                    Logcat.v(TAG, "Auto(Bg Download), not allowed by battery condition.");
                                }
                            }
                            // The type is 2 for background policies (4, 5) and 1 otherwise, the
                            // same mapping startDownNewUpdate uses for isBg.
                            DownloadInfo downInfo = new DownloadInfo(
                                    info.md5,
                                    info.fileUrl,
                                    ((info.policy == 4 ||
                                            info.policy == 5) ?
                                            2 :
                                            1),
                                    info.verCode,
                                    info.totelsize);
                            Util.saveDownloadInfo(mContext, downInfo);
                        }

                        // Only foreground policies announce the new version in a notification;
                        // background policies stay silent.
                        if (info.policy != 4 && info.policy != 5) {
                            mNotificationHelper.notifyUpdateNewVersion();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return retCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Logcat.v(TAG, "onPostExecute result = " + result + "is Manaul ? " + mManaulIgnore);

            // Runs on the main thread. Each branch decides between finishing the chain and posting
            // a retry; the flags read by the Handler are only changed there.
            if (result == UpdateManager.QueryRes.FOUND_NEW) {
                // 查询成功,
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
                if (!Util.getFirstEnter(mContext)) {
                    Util.saveFirstEnter(mContext, true);
                }
                // The installed versionCode is stored as the old version whenever a new one is
                // found, so it reflects the version running at query time.
                PackageInfo pkgInfo = Util.getPackageInfo(mContext, Util.getPackageName(mContext));
                if (pkgInfo != null) {
                    Util.saveOldVersion(mContext, pkgInfo.versionCode);
                }
            } else if (result == UpdateManager.QueryRes.HTTP_ERROR) {
                // 网络连接问题
                if (mCount >= UpdateMonitor.UPDATE_RETRY_TIMES) {
                    if (mManaulIgnore) {
                        mHandler.removeMessages(MSG_TOAST_HTTP_ERROR);
                        mHandler.sendEmptyMessage(MSG_TOAST_HTTP_ERROR);
                    }
                    mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
                } else {
                    // The retry goes through the Handler instead of calling queryRetry directly,
                    // so the new task is started from the main thread.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_QUERY_RETRY;
                    msg.arg1 = mCount;
                    mHandler.sendMessage(msg);
                }
            } else if (result == UpdateManager.QueryRes.NO_NEW) {
                // Only a manual query shows a toast; automatic checks with no update stay silent.
                if (mManaulIgnore) {
                    mHandler.removeMessages(MSG_TOAST_NO_NEW);
                    mHandler.sendEmptyMessage(MSG_TOAST_NO_NEW);
                }
                if (!Util.getFirstEnter(mContext)) {
                    Util.saveFirstEnter(mContext, true);
                }
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
            }

            // Every result except 2 posts UPDATE_QUERY_FINISHED here, so a skipped attempt (-1)
            // also resets the busy flag and repeat timer. A 2 that queued a retry leaves the chain
            // busy until the retry ends; a final 2 has already posted one above. Results 0 and 1
            // have too, so they post it twice.
            if (result != UpdateManager.QueryRes.HTTP_ERROR) {
                mHandler.sendEmptyMessage(UPDATE_QUERY_FINISHED);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    /**
     * Resumes from the persisted DownloadInfo. If its APK file exists and its MD5 matches, the
     * record is marked complete and install is queued; otherwise the download runs through
     * downloadUpdate's network checks. Without a saved record it only logs and returns.
     */
    private void resumeDownNewUpdate() {
        DownloadInfo downInfo = Util.getDownloadInfo(mContext);
        if (downInfo == null) {
            Logcat.v(TAG, "resumeDownNewUpdate downInfo = null");
            return;
        }
        File apkFile = downInfo.getApkFile(mContext);
        if (apkFile.exists()) {
            String fileMd5 = Util.getFileMd5(apkFile.getAbsolutePath());
            if (fileMd5.equals(downInfo.md5)) {
                downInfo.downloadComplete(mContext);
                mHandler.removeMessages(MSG_INSTALL_NOW);
                mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
            } else {
                downloadUpdate();
            }
        } else {
            downloadUpdate();
        }
    }

    /**
     * Unlike resumeDownNewUpdate, this first overwrites the saved record with one built from the
     * new update info, so the download type reflects isBg. It then applies the same existing-APK
     * and MD5 check before downloading.
     */
    private void startDownNewUpdate(HttpManager.NewUpdateInfo newInfo, boolean isBg) {
        Logcat.d(TAG, "startDownNewUpdate isBg = " + isBg);
        DownloadInfo downInfo = new DownloadInfo(newInfo.md5, newInfo.fileUrl,
                isBg ? 2
                        : 1, newInfo.verCode, newInfo.totelsize);
        Util.saveDownloadInfo(mContext, downInfo);

        File apkFile = downInfo.getApkFile(mContext);
        if (apkFile.exists()) {
            Logcat.d(TAG, "startDownNewUpdate  apkFile exists");
            String fileMd5 = Util.getFileMd5(apkFile.getAbsolutePath());
            if (fileMd5.equals(downInfo.md5)) {
                downInfo.downloadComplete(mContext);
                mHandler.removeMessages(MSG_INSTALL_NOW);
                mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
            } else {
                downloadUpdate();
            }
        } else {
            downloadUpdate();
        }
    }

    /**
     * Only policy 5 waives the Wi-Fi requirement. For example, a background policy-4 update on
     * mobile data still posts MSG_DOWNLOAD_NOT_WIFI, which does nothing for policy 4.
     */
    private void downloadUpdate() {
        boolean ignore = false;
        HttpManager.NewUpdateInfo info = Util.getNewInfo(mContext);
        if (info != null && info.policy == 5) {
            ignore = true;
        }
        downloadIgnoreDataTraffic(ignore);
    }

    /**
     * Checks run in this order, and the first match wins: no update info, no network, not on Wi-Fi
     * while the Wi-Fi rule applies, an already finished file, and finally a real download. ignore
     * only affects the Wi-Fi check.
     */
    private void downloadIgnoreDataTraffic(boolean ignore) {
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        if (newinfo == null) {
            return;
        }
        if (!mNetworkHelper.isNetEnable()) {
            Logcat.v(TAG, "DownloadInfo is network is error");
            mHandler.removeMessages(MSG_DOWNLOAD_NOT_NETWORK);
            mHandler.obtainMessage(MSG_DOWNLOAD_NOT_NETWORK).sendToTarget();
            return;
        } else if (!mNetworkHelper.isWifiActive() && !ignore) {
            Logcat.v(TAG, "DownloadInfo is network is not wifi ");
            mHandler.removeMessages(MSG_DOWNLOAD_NOT_WIFI);
            mHandler.obtainMessage(MSG_DOWNLOAD_NOT_WIFI).sendToTarget();
            return;
        } else if (Util.getDownloadInfo(mContext) != null
                &&(Util.getDownloadInfo(mContext).getApkFile(mContext).exists()
                ||(Util.getDownloadSize(mContext) == Util.getDownloadInfo(mContext).totalSize
                &&Util.getDownloadInfo(mContext).getDownloadFile(mContext).exists()))) {
            mHandler.removeMessages(MSG_INSTALL_NOW);
            mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
            return;
        } else {
            Logcat.d(TAG, "Start Download !!!");
            // The download is started through UpdateManager; its outcome comes back later through
            // onFinished. Only policy 1 also shows the progress dialog.
            mDownManager.downloadUpdate();
            if (newinfo.policy == 1) {
                mHandler.removeMessages(MSG_DOWNLOAD_PROGRESS);
                mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS).sendToTarget();
            }
        }
    }

    /**
     * Reopens the progress dialog after an activity is re-entered. It does nothing if a dialog is
     * already visible, the network is down, or either saved record is missing, and it reposts only
     * for state 2 under policy 1.
     */
    private void reShowProgressDialog() {
        if (Util.getDialogVisible(mContext)) {
            return;
        }

        if (!mNetworkHelper.isNetEnable()) {
            Logcat.v(TAG, "DownloadInfo is network is error");
            return;
        }

        DownloadInfo downInfo = Util.getDownloadInfo(this);
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        if (downInfo == null || newinfo == null) {
            return;
        }

        Logcat.d(TAG, "UpdateService from  re-enter activity!! +" + downInfo.state);
        if (downInfo.state == 2
                && newinfo.policy == 1) {
            // A missing observer registration is only logged; the progress message is posted
            // either way.
            if (!mDownManager.isRegistedObserver(TAG)) {
                Logcat.v(TAG, "UpdateService download server is dead" + downInfo.state);
            }
            mHandler.removeMessages(MSG_DOWNLOAD_PROGRESS);
            mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS).sendToTarget();
        }

    }


    // DownloadListener callback
    @Override
    public void onConnected() {
    }

    /**
     * Progress is not handled by the service; this and onConnected are left empty.
     */
    @Override
    public void onProgress(int now, int max) {
    }

    /**
     * Maps each download result onto the saved record and the UI. Completion marks the record
     * complete and installs. Space, missing-file, connection and HTTP failures mark it paused and,
     * except for type 2, notify or post a status message.
     */
    @Override
    public void onFinished(int resultCode) {
        Logcat.d(TAG, "resulte code " + resultCode);
        DownloadInfo savedown = Util.getDownloadInfo(mContext);
        if (savedown != null) {
            switch (resultCode) {
                // Succeed, Notify to install immediately
                case UpdateManager.DownloadRes.DOWNLOAD_COMPLETE:
                    savedown.downloadComplete(mContext);
                    // Type 2 records, the type saved for background policies, get no notifications
                    // or dialogs for any result.
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyDownloadSuccess();
                    }
                    mHandler.removeMessages(MSG_INSTALL_NOW);
                    mHandler.obtainMessage(MSG_INSTALL_NOW).sendToTarget();
                    break;

                case UpdateManager.DownloadRes.SDCARD_LOST:
                case UpdateManager.DownloadRes.NO_ENOUGH_SPACE:
                    Logcat.d(TAG, "no enough space or sdcard lost" + resultCode);
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyAction(NotificationHelper.FLAG_UPDATE_FAILED_NO_SPACE);
                    }
                    break;

                case UpdateManager.DownloadRes.DOWNLOAD_FAILED:
                    Logcat.d(TAG, "download failed code " + resultCode);
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyAction(NotificationHelper.FLAG_UPDATE_FAILED_FILE_MISSING);
                    }
                    break;

                case UpdateManager.DownloadRes.HTTP_ERROR:
                case UpdateManager.DownloadRes.HTTP_ERROR_TIMEOUT:
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        if (mNetworkHelper.isNetEnable()) {
                            // On Wi-Fi an HTTP failure restarts the download at once. The early
                            // return skips the final save and the stop-self post, so the service
                            // is not stopped while the new attempt runs.
                            if (mNetworkHelper.isWifiActive()) {
                                mHandler.removeMessages(MSG_START_DOWNLOAD);
                                mHandler.obtainMessage(MSG_START_DOWNLOAD).sendToTarget();
                                return;
                            } else {
                                Logcat.d(TAG, "savedown.state code " + savedown.state);
                                mNotificationHelper.notifyUpdatePaused(false);
                                mHandler.removeMessages(MSG_DOWNLOAD_NOT_WIFI);
                                mHandler.obtainMessage(MSG_DOWNLOAD_NOT_WIFI).sendToTarget();
                            }
                        } else {
                            Logcat.d(TAG, "savedown.state code " + savedown.state);
                            mNotificationHelper.notifyUpdatePaused(false);
                            mHandler.removeMessages(MSG_DOWNLOAD_NOT_NETWORK);
                            mHandler.obtainMessage(MSG_DOWNLOAD_NOT_NETWORK).sendToTarget();
                        }
                    }

                    break;

                case UpdateManager.DownloadRes.CONNECT_ERROR:
                    savedown.downloadPaused();
                    if (savedown.type != 2) {
                        mNotificationHelper.notifyUpdatePaused(false);
                        mHandler.removeMessages(MSG_DOWNLOAD_CONNERROR);
                        mHandler.obtainMessage(MSG_DOWNLOAD_CONNERROR).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached for every result except the Wi-Fi restart; it runs even when no record was
        // loaded, then saving null.
        Util.saveDownloadInfo(mContext, savedown);
        // Messages posted earlier in this method, such as install or a dialog, are queued ahead of
        // this stop and run before it.
        mHandler.removeMessages(MSG_STOP_SELF);
        mHandler.obtainMessage(MSG_STOP_SELF).sendToTarget();
    }
}
