/*
 * Builds and posts the update notifications (download progress, pause, download finished, new
 * version, install success and failures) in a single notification slot identified by NOTIFY_ID.
 * The constructor must run first: it creates the low-importance channel used on Android O and
 * later and resolves the shared small icon. Most notify methods read the pending update from
 * Util.getNewInfo and return silently when there is none, then build a notification, call cancel()
 * and post under the same id, so only the latest state is visible. The one shared piece of state,
 * mUseMobile, is set when a pause on mobile data is shown and cleared by cancel(); callers query
 * it through isNotifyShowingMobile.
 */
package com.tallalix.updateself.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tallalix.updateself.UpdateSelfIntent;
import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.Utils;
import com.tallalix.updateself.widget.NotificationEndButton;

public class NotificationHelper {
    /**
     * Tag passed to Logcat for this class's debug output.
     */
    private static final String TAG = "NotifyHelper";
    /**
     * Channel id passed to every Notification.Builder on API 26 and above; it must match the id of
     * the channel created in the constructor.
     */
    private final String  UPGRADE_CHANNEL_ID = "update_id";
    /**
     * User-visible channel name shown in the system notification settings.
     */
    private final String  UPGRADE_CHANNEL_TEXT = "更新提醒";

    public static final String NOTIFY_EXTRA = "notify_extra";
    /**
     * Every notification here is posted under this single id, so a new post replaces whatever this
     * helper showed before.
     */
    public static final int NOTIFY_ID = 88766;
    /**
     * Only this flag and FLAG_UPDATE_FAILED_FILE_MISSING are accepted by notifyAction; any other
     * value makes it throw.
     */
    public static final int FLAG_UPDATE_FAILED_NO_SPACE = 11;
    public static final int FLAG_UPDATE_FAILED_FILE_MISSING = 12;
    /**
     * Extra key on the continue-download broadcast; it carries whether the pause being resumed was
     * caused by a mobile connection.
     */
    public static final String NOTIFY_IGNORE_MOBILE = "ignore_mobile";
    /**
     * Static, so it is shared by all instances and set by whichever instance was constructed last;
     * it holds 0 until the first constructor runs.
     */
    private static int NOTIFY_SMALL_ICON;

    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * True only while the paused-on-mobile notification is the one shown: set at the end of
     * notifyUpdatePaused and reset by every cancel(). notifyUpdate replaces the notification
     * without calling cancel(), so the flag survives a progress update.
     */
    private boolean mUseMobile = false;

    public NotificationHelper(Context context) {
        // The application context is kept, so holding this helper does not pin an Activity passed
        // in by the caller.
        mContext = context.getApplicationContext();

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the builders below choose the channel-aware constructor
        // on the same condition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    UPGRADE_CHANNEL_ID, UPGRADE_CHANNEL_TEXT, NotificationManager.IMPORTANCE_LOW);
            if (null != mNotificationManager) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        // Util.readDefaultIcon returning -1 means no icon is configured; in that case the library
        // drawable is looked up by name through CPResourceUtil, otherwise the configured id is
        // read a second time and used.
        NOTIFY_SMALL_ICON = Util.readDefaultIcon(mContext) == -1 ?
                CPResourceUtil.getDrawableId(mContext, "updateself_ic_notify_small"):
                Util.readDefaultIcon(mContext);
    }

    /**
     * cancel the notification
     */
    public void cancel() {
        // Reset before cancelling so the flag never claims a mobile pause is shown once the slot
        // is empty.
        mUseMobile = false;
        mNotificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Posts a dismissable failure message chosen by flag, titled with the app name; nothing is
     * read from the stored update info.
     */
    public void notifyAction(int flag) {
        CharSequence appName = getApplicationName();
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,UPGRADE_CHANNEL_ID)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(appName);
        } else {
            builder = new Notification.Builder(mContext)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(appName);
        }
        Notification notification = null;

        switch (flag) {
            case FLAG_UPDATE_FAILED_NO_SPACE:
                builder.setContentText(mContext.getString(CPResourceUtil.getStringId(mContext,"updateself_no_enough_space_notice")));
                // build() is used above API 16 and the older getNotification() otherwise; the same
                // split repeats in every notify method.
                notification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
                // Auto-cancel removes the notification when the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;
            case FLAG_UPDATE_FAILED_FILE_MISSING:
                builder.setContentText(mContext.getString(CPResourceUtil.getStringId(mContext,"updateself_downloaded_file_error")));
                notification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                break;
            // Throwing here happens before cancel(), so an unknown flag leaves the current
            // notification and mUseMobile untouched.
            default: throw new IllegalArgumentException("Unknown flag " + flag);
        }

        // Cancelling first removes an ongoing progress notification and clears mUseMobile before
        // the failure notice takes the same id.
        cancel();
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * update new version.
     */
    public void notifyUpdateNewVersion() {
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        // Without stored update info nothing is posted and the previous notification stays as it
        // was.
        if (newinfo == null) return;

        CharSequence appName = getApplicationName();
        // Message is the formatted version-code string and the size string (totelsize passed
        // through Utils.formatSize), joined by one space.
        CharSequence message = mContext.getString(CPResourceUtil.getStringId(mContext,"updateself_version_code"), newinfo.verCode)+" "
                + mContext.getString(CPResourceUtil.getStringId(mContext,"updateself_version_size"), Utils.formatSize(newinfo.totelsize));
        Intent buttonIntent = new Intent(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
        // Restricting the broadcast to the app's own package means only receivers in that package
        // get the install-now action.
        buttonIntent.setPackage(Util.getPackageName(mContext.getApplicationContext()));

        // Request code 0 with FLAG_UPDATE_CURRENT: notifyUpdatePaused and notifyTest build an
        // intent with the same action, and extras do not make intents distinct, so all three share
        // one PendingIntent whose extras are replaced by the latest call. This one carries no
        // NOTIFY_IGNORE_MOBILE extra.
        PendingIntent buttonPIntent = PendingIntent.getBroadcast(mContext, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationEndButton.Builder adds the end button text and intent on top of the
            // normal Notification.Builder calls.
            builder = new NotificationEndButton.Builder(mContext,UPGRADE_CHANNEL_ID)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setButtonText(mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_update_right_now")))
                    .setButtonIntent(buttonPIntent);
        } else {
            builder = new NotificationEndButton.Builder(mContext)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setButtonText(mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_update_right_now")))
                    .setButtonIntent(buttonPIntent);
        }

        Notification notification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        cancel();
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    public void notifyUpdatePaused(boolean isMobile) {
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        // Returns without posting when no update is pending, which also leaves mUseMobile
        // unchanged.
        if (newinfo == null) return;

        CharSequence appName = getApplicationName();
        // isMobile true shows the continue-on-mobile prompt; false shows the network-error text.
        // Both keep the same continue button.
        CharSequence message = isMobile ?
                mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_download_continue_mobile")):
                mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_network_error"));

        Logcat.d(TAG, "notifyUpdatePaused isMobile " + isMobile);

        Intent buttonIntent = new Intent(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
        buttonIntent.setPackage(Util.getPackageName(mContext.getApplicationContext()));
        // The receiver reads this to learn whether resuming means accepting mobile data.
        buttonIntent.putExtra(NOTIFY_IGNORE_MOBILE, isMobile);

        PendingIntent buttonPIntent = PendingIntent.getBroadcast(mContext,0,buttonIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationEndButton.Builder(mContext,UPGRADE_CHANNEL_ID)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setButtonText(mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_download_continue")))
                    .setButtonIntent(buttonPIntent);
        } else {
            builder = new NotificationEndButton.Builder(mContext)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(appName)
                    .setContentText(message)
                    .setButtonText(mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_download_continue")))
                    .setButtonIntent(buttonPIntent);
        }

        Notification notification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        cancel();
        mNotificationManager.notify(NOTIFY_ID, notification);
        // Must follow cancel(), which resets mUseMobile; set before it, the flag would always end
        // up false.
        mUseMobile = isMobile;
    }

    /**
     * Needs no update info. Tapping sends ACTION_INSTALL_OK_NOTIFICATION to the app's own package.
     */
    public void notifyInstallSuccess() {
        String message = mContext.getString(CPResourceUtil.getStringId(mContext, "updateself_notify_success_arg"),
                getApplicationName());

        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,UPGRADE_CHANNEL_ID);
            builder.setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_notify_success_congrate")))
                    .setContentText(message);
        } else {
            builder = new Notification.Builder(mContext)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(mContext.getText(CPResourceUtil.getStringId(mContext, "updateself_notify_success_congrate")))
                    .setContentText(message);
        }

        Intent  successIntent = new Intent(UpdateSelfIntent.ACTION_INSTALL_OK_NOTIFICATION);
        successIntent.setPackage(Util.getPackageName(mContext.getApplicationContext()));
        // A different action from the install-now intents, so this PendingIntent stays separate
        // despite the shared request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                0, successIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        cancel();
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    public void notifyDownloadSuccess() {
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        // Returns without posting when no update is pending, so any progress notification stays
        // shown.
        if (newinfo == null) return;

        // The app name is substituted into the download-finished title string.
        String title = mContext.getString(CPResourceUtil.getStringId(mContext, "updateself_download_sucessed"), getApplicationName());
        CharSequence message = mContext.getString(CPResourceUtil.getStringId(mContext,"updateself_version_code"), newinfo.verCode)+" "
                + mContext.getString(CPResourceUtil.getStringId(mContext,"updateself_version_size"), Utils.formatSize(newinfo.totelsize));

        Intent  contentIntent = new Intent(mContext, UpdateSelfService.class);
        // Tapping starts UpdateSelfService with MSG_INSTALL_NOW. Request code 0 with
        // FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent.
        contentIntent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_INSTALL_NOW);
        PendingIntent contentPIntent = PendingIntent.getService(mContext, 0,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,UPGRADE_CHANNEL_ID);
            builder.setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentPIntent);
        } else {
            builder = new Notification.Builder(mContext)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentPIntent);
        }

        Notification notification = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        cancel();
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * Show the download progress.
     */
    public void notifyUpdate(int progress, int max) {
        // Reposts the progress notification for each call; nothing is shown if no update is
        // pending.
        HttpManager.NewUpdateInfo newinfo = Util.getNewInfo(mContext);
        if (newinfo == null) return;

        Notification notification = null;
        CharSequence appName = getApplicationName();
        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,UPGRADE_CHANNEL_ID);
            // Ongoing keeps the user from swiping it away during the download; the progress bar is
            // determinate against max.
            builder.setOngoing(true)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setProgress(max, progress, false)
                    .setContentTitle(appName)
                    .setContentText(TextHelper.formatProgress((float) progress / max));
        } else {
            builder = new Notification.Builder(mContext.getApplicationContext())
                    .setOngoing(true)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setProgress(max, progress, false)
                    .setContentTitle(appName)
                    .setContentText(TextHelper.formatProgress((float) progress / max));
        }

        // Minimum priority applies only above API 16. No cancel() and no auto-cancel here, so
        // repeated calls update the same entry in place instead of flashing it.
        notification = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.setPriority(Notification.PRIORITY_MIN).build() : builder.getNotification());
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * 获取应用程序名称
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = mContext.getApplicationContext().getPackageManager();
            // Looks up the app's own package; the label comes from this ApplicationInfo.
            applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    public void notifyTest() {
        Intent buttonIntent = new Intent(UpdateSelfIntent.ACTION_APK_INSTALL_RIGHTNOW);
        buttonIntent.setPackage(Util.getPackageName(mContext));
        // Same action and request code as the other install-now intents, so with
        // FLAG_UPDATE_CURRENT this call replaces their shared PendingIntent's extras and drops
        // NOTIFY_IGNORE_MOBILE from it.
        PendingIntent buttonPIntent = PendingIntent.getBroadcast(mContext, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext,UPGRADE_CHANNEL_ID);
            builder.setOngoing(true)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle("test")
                    .setContentText("test")
                    .setContentIntent(buttonPIntent);
        } else {
            builder = new Notification.Builder(mContext)
                    .setOngoing(true)
                    .setSmallIcon(NOTIFY_SMALL_ICON)
                    .setContentTitle("test")
                    .setContentText("test")
                    .setContentIntent(buttonPIntent);
        }
    }

    /**
     * Lets callers tell whether the shown notification is the paused-on-mobile prompt, based on
     * mUseMobile as set by notifyUpdatePaused and cleared by cancel().
     */
    public boolean isNotifyShowingMobile() {
        return mUseMobile;
    }
}
