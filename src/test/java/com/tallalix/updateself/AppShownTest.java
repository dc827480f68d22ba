/*
 * Verifies that the update service opens its dialogs only while one of the app's activities is
 * resumed, and otherwise falls back to a notice. Each test stores a policy-1 update record, sets
 * the network type, then drives the service or an activity's lifecycle. It then waits on the
 * Device helpers for a notice or a dialog activity to appear.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import device.Device;

public class AppShownTest extends AppTestBase {

    /** The service's dialogs appear only while one of the app's activities is resumed. */
    @Test
    public void serviceShowsDialogOnlyWhileAnActivityIsResumed() {
        storePolicy1();
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        // With no activity open, the mobile-data prompt goes into the notice, and after the wait
        // no dialog activity has been opened.
        UpdateManager.updateServiceStartDown(app);
        assertTrue(Device.runUntil(() -> notice() != null, 5000));
        Device.runUntilIdle(200, 5000);
        assertTrue(Device.activities().isEmpty());

        // setup creates, starts and resumes a plain Activity, which counts as the app being shown,
        // so the same start request now yields the dialog whose message is the continue-on-mobile
        // text.
        Robolectric.buildActivity(Activity.class).setup();
        UpdateManager.updateServiceStartDown(app);
        assertTrue(Device.runUntil(() -> !Device.activities().isEmpty(), 5000));
        assertEquals(app.getString(R.string.updateself_download_continue_mobile), message(Device.activities().get(0)));
    }

    /** Coming back to the app shows the progress dialog again, for a policy-1 download that runs. */
    @Test
    public void resumingActivityReshowsProgressDialogOfRunningDownload() {
        storePolicy1();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        DownloadInfo download = new DownloadInfo("md5", "url", 1, 2, 100);
        // A paused record is saved first, so creating the activity finds no running download and
        // shows nothing.
        download.downloadPaused();
        Util.saveDownloadInfo(app, download);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Device.runUntilIdle(200, 5000);
        assertTrue(Device.activities().isEmpty());

        activity.pause();
        // State 2 is the running state; it is saved while the activity is paused, so only the
        // resume can pick it up and reshow the progress dialog.
        download.state = 2;
        Util.saveDownloadInfo(app, download);
        activity.resume();
        assertTrue(Device.runUntil(() -> !Device.activities().isEmpty(), 5000));
        TextView title = (TextView) Device.activities().get(0).findViewById(R.id.title);
        assertEquals(app.getString(R.string.updateself_downloading), title.getText().toString());
    }

    /**
     * Policy 1 with version code 2 is the update record that both tests start from.
     */
    private void storePolicy1() {
        HttpManager.NewUpdateInfo info = new HttpManager.NewUpdateInfo();
        info.policy = 1;
        info.verCode = 2;
        Util.saveNewInfo(app, info);
    }

    private static String message(Activity dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }
}
