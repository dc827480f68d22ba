package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.tallalix.updateself.activity.UpdateCheckDialogActivity;
import com.tallalix.updateself.activity.UpdateDialogActivity;
import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import device.Device;

public class UpdateDialogTest extends AppTestBase {

    @Before
    public void storeNewVersion() {
        HttpManager.NewUpdateInfo info = new HttpManager.NewUpdateInfo();
        info.policy = 1;
        info.verCode = 2;
        info.totelsize = 2048;
        info.dContent = "  Faster downloads\n";
        Util.saveNewInfo(app, info);
    }

    private Activity launch(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Start flags of the services started so far (resuming a dialog starts one with 3006 too). */
    private List<Integer> startedServiceFlags() {
        List<Integer> flags = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            flags.add(intent.getIntExtra(UpdateSelfService.START_FLAG, -1));
        }
        return flags;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newVersionDialogShowsVersionAndChangelogAndStartsDownload() {
        UpdateDialogActivity.show(app, 5, null);
        Activity dialog = launch(UpdateDialogActivity.class);
        assertEquals("Version: 2 Size: 2.00KB\nFaster downloads", text(dialog, R.id.message));
        assertEquals(5, UpdateMonitor.getInstance(app).getShowDialogId());

        dialog.findViewById(R.id.positive).performClick();

        assertTrue(startedServiceFlags().contains(UpdateSelfService.MSG_START_DOWNLOAD));
        assertTrue(dialog.isFinishing());
    }

    /** Policy 1, the app shown: "Update now" opens one progress dialog, which reaches 100 % and closes by itself. */
    @Test
    public void progressDialogFollowsDownloadToTheEndAndCloses() throws Exception {
        File apkFile = new File("target/app-v2.apk");
        byte[] apk = Files.readAllBytes(apkFile.toPath());
        CountDownLatch progressShown = new CountDownLatch(1);
        String url = serveDownloads(exchange -> { // a slow link: the APK comes once the progress dialog shows
            try {
                progressShown.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        HttpManager.NewUpdateInfo info = Util.getNewInfo(app);
        info.md5 = Util.getFileMd5(apkFile.getPath());
        info.fileUrl = url + apkFile.getName();
        info.totelsize = apk.length;
        Util.saveNewInfo(app, info);
        Robolectric.buildActivity(Activity.class).setup();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        UpdateDialogActivity.show(app, 5, null);
        assertTrue(Device.runUntil(() -> !Device.activities().isEmpty(), 5000));
        Device.activities().get(0).findViewById(R.id.positive).performClick();

        String downloading = app.getString(R.string.updateself_downloading);
        assertTrue(Device.runUntil(() -> Device.activities().size() == 1
                && downloading.equals(text(Device.activities().get(0), R.id.title)), 5000));
        Activity progress = Device.activities().get(0);
        progressShown.countDown();
        assertTrue(Device.runUntil(() -> Device.activities().isEmpty(), 10000));
        assertTrue(progress.isDestroyed());
        assertEquals("100%", text(progress, R.id.percent));
        assertFalse(Util.getDialogVisible(app));
        assertEquals(0, UpdateMonitor.getInstance(app).getShowDialogId());
    }

    /** A progress dialog that opens when no download runs, say after it ended, closes at once. */
    @Test
    public void progressDialogWithoutRunningDownloadClosesAtOnce() {
        UpdateDialogActivity.show(app, 4, null);
        assertTrue(launch(UpdateDialogActivity.class).isFinishing());
        assertFalse(Util.getDialogVisible(app));
    }

    @Test
    public void cancelBroadcastClosesDialog() {
        UpdateDialogActivity.show(app, 3, null);
        Activity dialog = launch(UpdateDialogActivity.class);
        assertTrue(Util.getDialogVisible(app));

        app.sendBroadcast(new Intent(UpdateSelfIntent.ACTION_CANCEL_DIALOG).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }

    /** The install-check dialog hands the downloaded APK to the installer. */
    @Test
    public void checkDialogShowsVersionAndHandsApkToInstaller() throws Exception {
        DownloadInfo done = new DownloadInfo("md5", "url", 1, 2, 2048);
        Util.saveDownloadInfo(app, done);
        done.getApkFile(app).getParentFile().mkdirs();
        assertTrue(done.getApkFile(app).createNewFile());

        UpdateCheckDialogActivity.show(app, "2.0");
        Activity dialog = launch(UpdateCheckDialogActivity.class);
        assertEquals("V2.0_2", text(dialog, R.id.appversion));
        assertEquals("Faster downloads", text(dialog, R.id.message));

        dialog.findViewById(R.id.update).performClick();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        assertEquals("content", apk.getScheme());
        assertEquals("com.tallalix.updateself.update", apk.getAuthority());
        assertTrue(dialog.isFinishing());
    }
}
