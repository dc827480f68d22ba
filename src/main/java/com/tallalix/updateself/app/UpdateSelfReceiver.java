/*
 * Dispatches broadcasts for the self-update service by action. Connectivity changes, screen-on and
 * the custom connectivity action run the download checks. The monitor's own action queries and
 * auto-downloads, the install-now action starts downloading, and the install-ok action opens the
 * launcher activity. Nothing happens unless UpdateMonitor has an instance for the application
 * context. onReceive refreshes mNetworkHelper from that monitor before any branch, and
 * onConnectivityChanged depends on it.
 */
package com.tallalix.updateself.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CommonUtil;
import com.tallalix.updateself.util.Utils;

/**
 * Main broadcast receiver of the self-update service.
 */
public class UpdateSelfReceiver extends BroadcastReceiver {
    private final String TAG = "UpdateReceiver";
    private NetworkHelper mNetworkHelper;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Context app = context.getApplicationContext();
        // When the monitor returns no instance for this context, the broadcast is only logged and
        // dropped, before mNetworkHelper is touched.
        if (UpdateMonitor.getInstance(app) == null) {
            Logcat.d(TAG, "onReceive action, but is not main progress " + action);
            return;
        }
        mNetworkHelper = UpdateMonitor.getInstance(app).getNetworkHelper();

        Logcat.d(TAG, "onReceive action " + action);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A network type of -1 skips the checks; only a result of 0 or more continues.
            if (NetworkHelper.getAvailableNetworkType(app, intent) > -1) {
                onConnectivityChanged(app);
            }
        } else if (action.equals(UpdateMonitor.MONITOR_INTENT_ACTION)) {
            UpdateMonitor.dealQueryAndAutoDownload(app, true, false);
        } else if (UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW.equals(action)) {
            // alter dialog intent to start downloading
            UpdateMonitor.startDownloadRightnow(app, intent.getBooleanExtra(NotificationHelper.NOTIFY_IGNORE_MOBILE, false));
        } else if (UpdateSelfIntent.ACTION_CONNECTIVITY_CHANGE.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)) {
            onConnectivityChanged(app);
        } else if (UpdateSelfIntent.ACTION_INSTALL_OK_NOTIFICATION.equals(action)) {
            // tapping the "install succeeded" notice opens the saved entry activity
            String entryActivity = Util.getLauncherActivity(app);
            if (entryActivity != null) {
                // Opens the stored launcher activity by class name through startActivitySafely; a
                // null name means nothing is opened.
                Utils.startActivitySafely(app, new Intent().setClassName(app, entryActivity), action);
            }
        }

    }

    /**
     * Called when the network state changes or the screen turns on.
     * 
     * @param context
     */
    private void onConnectivityChanged(Context context) {
        // The checks run in order and each can end the method: no network, a first check just
        // done, missing saved info, and finally the saved download state.
        if (!mNetworkHelper.isNetEnable()) {
            Logcat.v(TAG, "network error, Audo download disabled.");
            return;
        }

        // When doFirstCheck reports that it ran a check, the later steps are skipped so a second
        // query is not started.
        if (UpdateMonitor.doFirstCheck(context)) {
            Logcat.v(TAG, "do first check, not to re-check.");
            return;
        }

        // Missing update info or download info triggers a fresh query with the same arguments the
        // monitor action uses.
        if (Util.getNewInfo(context) == null || Util.getDownloadInfo(context) == null) {
            UpdateMonitor.dealQueryAndAutoDownload(context, true, false);
            return;
        }

        Logcat.v(TAG,
                "getDownloadInfo state." + Util.getDownloadInfo(context).state + "," + Util.getDownloadSize(context) + ","
                        + UpdateMonitor.getInstance(context).getShowDialogId());
        // Download states 2 and 4 go back through dealQueryAndAutoDownload with the two flags
        // reversed. Any other state with bytes already saved continues below, and any other state
        // with nothing saved does nothing.
        if (Util.getDownloadInfo(context).state == 2
                || Util.getDownloadInfo(context).state == 4) {
            UpdateMonitor.dealQueryAndAutoDownload(context, false, true);
        }
        else if (Util.getDownloadSize(context) > 0) {
            // Off wifi the download is not continued. The service is asked to warn about mobile
            // data unless dialog id 2 or the mobile notice is already showing, so warnings do not
            // stack.
            if (!mNetworkHelper.isWifiActive()) {
                Logcat.v(TAG, "mobile - network error,Audo download disabled.");
                // Warning out of download permissions.

                if (UpdateMonitor.getInstance(context).getShowDialogId() != 2
                        && !UpdateMonitor.getInstance(context).getNotificationHelper().isNotifyShowingMobile()) {
                    Intent startIntent = new Intent(context, UpdateSelfService.class);
                    startIntent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_DOWNLOAD_NOT_WIFI);
                    CommonUtil.startService(context, startIntent);
                } else {
                    Logcat.v(TAG, "mobile - mobile-network is showing."
                            + UpdateMonitor.getInstance(context).getNotificationHelper().isNotifyShowingMobile());
                }
                return;
            } else {
                // Download directly on wifi
                UpdateMonitor.startDownloadRightnow(context, false);
            }
        }
    }

}
