/*
 * Checks the path taken when the app starts after an upgrade. A stored download record, its APK
 * file and an old version code must make the application's onCreate post an "Update complete"
 * notice, delete the file, clear the record and reset the old version to -1. The notice's content
 * intent is then fired to confirm that it opens the entry activity registered through
 * UpdateMonitor.update.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.tallalix.updateself.activity.UpdateCheckDialogActivity;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Test;

import java.io.File;

import device.Device;

public class AfterUpgradeTest extends AppTestBase {

    /** The next start after an upgrade tells of it, cleans up, and the notice opens the app. */
    @Test
    public void startAfterUpgradeNotifiesCleansUpAndNoticeOpensEntryActivity() throws Exception {
        UpdateMonitor.update(app, UpdateCheckDialogActivity.class.getName());
        DownloadInfo installed = new DownloadInfo("md5", "url", 1, 1, 10);
        Util.saveDownloadInfo(app, installed);
        File apk = installed.getApkFile(app);
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // Together with the saved download record, this stored old version is the state that
        // onCreate is expected to consume; afterwards it reads back as -1.
        Util.saveOldVersion(app, 0);
        // Killing the process first clears the SDK's static state, so the following onCreate
        // behaves like a fresh start rather than a repeat within the same run.
        Device.killProcess();

        app.onCreate();

        Notification notice = notice();
        assertEquals("Update complete", String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertFalse(apk.exists());
        assertNull(Util.getDownloadInfo(app));
        assertEquals(-1, Util.getOldVersion(app));

        notice.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateCheckDialogActivity.class.getName(), started.getComponent().getClassName());
    }
}
