/*
 * Covers downloads left unfinished. The service saves a running download as paused when it is
 * destroyed. A later update check, returning Wi-Fi or a reconnect after a broken transfer then
 * continues from the partial file with a Range request. pausedHalfway prepares the shared state:
 * it queries a local update server, writes half the APK as the partial file and saves the record
 * as paused. assertResumedToTheEnd then requires a request for the second half and a finished APK
 * that matches byte for byte. On mobile data a single prompt notice and no download are expected.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.NotificationHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.Device;
import updateserver.UpdateServer;

/** Unfinished downloads: kept when the service dies, resumed by the next check or network. */
public class ResumeTest extends AppTestBase {
    private static final File APK = new File("target/app-v2.apk");

    /**
     * Set by pausedHalfway; tests that do not call it leave it null.
     */
    private UpdateServer mServer;
    /**
     * The full APK bytes; the partial file and the expected Range start are both half of this
     * length.
     */
    private byte[] mApk;

    /**
     * A download still running when the service is destroyed is saved as paused, also in a
     * process other than the app's main one, where the SDK makes no monitor.
     */
    @Test
    public void destroyingServiceWhileDownloadingSavesPausedState() throws Exception {
        DownloadInfo running = new DownloadInfo("md5", "url", 1, 2, 100);
        // State 2 marks the download as running; after destroy it must read 3, the paused state.
        running.state = 2;
        Util.saveDownloadInfo(app, running);

        Robolectric.buildService(UpdateSelfService.class).create().destroy();

        assertEquals(3, Util.getDownloadInfo(app).state);

        // The record is saved back as running, so the second destroy has something to pause.
        Util.saveDownloadInfo(app, running);
        Device.killProcess();
        // Reporting only a ":remote" process under this pid makes the SDK see itself outside the
        // main process, where it makes no monitor, yet destroy must still save the pause.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null)));

        Robolectric.buildService(UpdateSelfService.class).create().destroy();

        assertEquals(3, Util.getDownloadInfo(app).state);
    }

    /** The next check finds the same version and goes on with its unfinished download. */
    @Test
    public void nextCheckResumesUnfinishedDownload() throws Exception {
        pausedHalfway();
        Util.setQueryTime(app, 0); // the last check was long ago

        UpdateManager.updateServiceQueryNew(app);

        assertResumedToTheEnd();
    }

    /** Wi-Fi coming back resumes a partial download. */
    @Test
    public void wifiBackResumesPartialDownload() throws Exception {
        pausedHalfway();
        wifiBack();
        assertResumedToTheEnd();
    }

    /** A download whose server breaks off part way is paused with its partial file, then finished from there. */
    @Test
    public void brokenOffDownloadIsPausedAndFinishedFromThere() throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        String url = serveDownloads(exchange -> { // breaks off its first answer after 4096 bytes
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // The header is parsed as bytes=N-: the substring from index 6 skips "bytes=" and
            // stops at the dash, so "bytes=4096-" gives 4096; a missing Range header would throw
            // here.
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            // A fresh start gets 200 and a resume gets 206, and the declared length is always the
            // rest of the file. The first answer therefore promises the whole APK but sends only
            // 4096 bytes, which the client sees as a cut connection.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, apk.length - from);
            exchange.getResponseBody().write(apk, from, from == 0 ? 4096 : apk.length - from);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        HttpManager.NewUpdateInfo info = new HttpManager.NewUpdateInfo();
        info.policy = 1;
        info.verCode = 2;
        info.md5 = Util.getFileMd5(APK.getPath());
        info.fileUrl = url + APK.getName();
        info.totelsize = apk.length;
        Util.saveNewInfo(app, info);
        DownloadInfo download = new DownloadInfo(info.md5, info.fileUrl, 1, 2, apk.length);
        Util.saveDownloadInfo(app, download);
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        UpdateMonitor.startDownloadRightnow(app, true);
        // State 3 marks the paused download; the partial file must then hold exactly the 4096
        // bytes that arrived.
        assertTrue(Device.runUntil(() -> Util.getDownloadInfo(app).state == 3, 10000));
        assertEquals(4096, download.getDownloadFile(app).length());

        wifiBack();
        assertTrue(Device.runUntil(download.getApkFile(app)::exists, 10000));
        // Exactly two requests are expected, one from byte 0 and the resume from 4096, which shows
        // that the partial file was kept and not fetched again.
        assertEquals(Arrays.asList("bytes=0-", "bytes=4096-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(download.getApkFile(app).toPath()));
    }

    /** On mobile data a partial download is not resumed; the "continue on mobile" notice comes once. */
    @Test
    public void mobileNetworkPostsContinueOnMobileNoticeOnce() throws Exception {
        pausedHalfway();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The broadcast carries the current mobile NetworkInfo under the extra that
        // CONNECTIVITY_ACTION receivers read.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());

        app.sendBroadcast(change);
        String continueText = app.getString(R.string.updateself_download_continue_mobile);
        assertTrue(Device.runUntil(() -> continueText.equals(text(notice())), 10000));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotificationHelper.NOTIFY_ID);
        app.sendBroadcast(change);
        Device.runUntilIdle(300, 5000);
        assertNull(notice());
        // The only request the server saw is the version query from pausedHalfway, so neither
        // broadcast started a download.
        assertEquals(1, mServer.requests.size()); // the query only, no download
    }

    /** Version 2 found on Wi-Fi (policy 2: notice only), then its download paused half way. */
    private void pausedHalfway() throws Exception {
        // Version 2, policy 2, an update frequency of 24 and an empty changelog.
        mServer = startServer(APK, 2, 2, 24, "");
        mApk = Files.readAllBytes(APK.toPath());
        passBootWait();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        UpdateManager.updateServiceQueryNew(app);
        // A last query time above 0 shows that the check finished and saved the download record
        // that the next lines read.
        assertTrue(Device.runUntil(() -> Util.getLastQueryTime(app) > 0, 10000));

        DownloadInfo download = Util.getDownloadInfo(app);
        File partial = download.getDownloadFile(app);
        partial.getParentFile().mkdirs();
        // Integer division rounds the half down for an odd length; the same value is saved as the
        // downloaded size and later expected as the Range start.
        Files.write(partial.toPath(), Arrays.copyOf(mApk, mApk.length / 2));
        Util.saveDownloadSize(app, mApk.length / 2);
        download.downloadPaused();
        Util.saveDownloadInfo(app, download);
    }

    private void wifiBack() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on every registered network callback directly, as the platform would
        // when a network comes up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    private void assertResumedToTheEnd() throws Exception {
        File apk = Util.getDownloadInfo(app).getApkFile(app);
        // Waits up to 10000 ms for the finished APK, then lets remaining work settle so the
        // request log is complete before it is checked.
        assertTrue(Device.runUntil(apk::exists, 10000));
        Device.runUntilIdle(200, 5000);
        // The server logs each request as method, path and Range value; the assertion message
        // prints the whole log when the resumed request is missing.
        assertTrue(mServer.requests.toString(),
                mServer.requests.contains("GET /" + APK.getName() + " bytes=" + mApk.length / 2 + "-"));
        assertArrayEquals(mApk, Files.readAllBytes(apk.toPath()));
    }
}
