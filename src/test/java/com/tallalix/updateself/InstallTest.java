/*
 * Checks the install step after a finished download. finishedDownload writes the real version-2
 * APK, with its MD5 and size, into the SDK's stores as a completed download. The first test asks
 * the service to install and checks that the bytes reach a PackageInstaller session, that a
 * success status starts nothing, and that a failure status opens the system installer on a content
 * URI. The second test marks the app as a launcher and expects the check dialog instead of any
 * session. RecordingSession captures session writes so the APK bytes can be compared.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.tallalix.updateself.activity.UpdateCheckDialogActivity;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import device.Device;

@Config(shadows = InstallTest.RecordingSession.class)
public class InstallTest extends AppTestBase {
    /**
     * Read once when the class loads, from the build output; a missing file throws during class
     * initialization and fails every test here.
     */
    private static final byte[] APK = read(new File("target/app-v2.apk"));

    /** Robolectric's install session drops what is written to it; this one keeps it. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so that the test can read it without reaching the shadow instance; it outlives
         * tests, hence the reset at the start of the first test.
         */
        static final ByteArrayOutputStream WRITTEN = new ByteArrayOutputStream();

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            // Every write to the session lands in this one stream, whatever the name or offset, so
            // the bytes match only when the APK is written once from its start.
            return WRITTEN;
        }
    }

    /** A finished download is installed in the background; a failed install goes to the foreground. */
    @Test
    public void finishedDownloadGoesIntoInstallSessionAndFailureOpensForegroundInstaller() throws Exception {
        RecordingSession.WRITTEN.reset();
        File apk = finishedDownload(2);

        UpdateManager.updateServiceInstallNow(app);
        // Waits up to 10000 ms for a session to exist before comparing what was written into it.
        assertTrue(Device.runUntil(() -> !sessions().isEmpty(), 10000));
        assertArrayEquals(APK, RecordingSession.WRITTEN.toByteArray());

        // Robolectric commits at once with an empty status; drop what that started
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity start queued so far, so the later null and installer checks see
        // only what each status broadcast causes.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // FLAG_NO_CREATE returns the status PendingIntent that the SDK already made, matched by
        // the session id as request code and by the InstallResultReceiver intent; it is null if no
        // such intent exists.
        PendingIntent status = PendingIntent.getBroadcast(app, sessions().get(0).getSessionId(),
                new Intent(app, InstallResultReceiver.class), PendingIntent.FLAG_NO_CREATE);

        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The expected URI is the provider authority, its path segments and the APK file name, so
        // the file is handed out through a content provider rather than as a file path.
        assertEquals("content://com.tallalix.updateself.update/updateself/TallalixUpdateSelf/" + apk.getName(),
                installer.getData().toString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** A launcher-type app with policy 1 asks through the check dialog instead of installing. */
    @Test
    public void launcherAppWithPolicy1OpensCheckDialogInsteadOfInstalling() throws Exception {
        // The builder setting lives in static SDK state, which the process kill after each test
        // clears.
        UpdateMonitor.Builder.getInstance(app).setAppIsLauncher(true);
        finishedDownload(1);

        UpdateManager.updateServiceInstallNow(app);
        assertTrue(Device.runUntil(() -> !Device.activities().isEmpty(), 10000));
        // Lets pending work settle, so any session that would have been created shows up before
        // the empty-sessions check.
        Device.runUntilIdle(200, 5000);
        assertTrue(Device.activities().get(0) instanceof UpdateCheckDialogActivity);
        assertTrue(sessions().isEmpty());
    }

    /** Version 2 with the given policy, downloaded whole, as the download leaves it. */
    private File finishedDownload(int policy) throws Exception {
        // Hex MD5 of the APK, two lowercase digits per byte, stored in both the update info and
        // the download record.
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(APK)) {
            md5.append(String.format("%02x", b));
        }
        HttpManager.NewUpdateInfo info = new HttpManager.NewUpdateInfo();
        info.policy = policy;
        info.verCode = 2;
        info.md5 = md5.toString();
        info.totelsize = APK.length;
        Util.saveNewInfo(app, info);

        DownloadInfo download = new DownloadInfo(info.md5, "http://127.0.0.1/app-v2.apk", 1, 2, APK.length);
        File apk = download.getApkFile(app);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        // downloadComplete is called after the bytes are written, and the record is saved
        // afterwards, so the stored copy carries the completed state.
        download.downloadComplete(app);
        Util.saveDownloadInfo(app, download);
        // The stored size, totelsize and the file length all agree on the whole APK.
        Util.saveDownloadSize(app, APK.length);
        return apk;
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
