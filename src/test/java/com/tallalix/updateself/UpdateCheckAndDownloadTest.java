package com.tallalix.updateself;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import device.Device;
import updateserver.UpdateServer;

public class UpdateCheckAndDownloadTest extends AppTestBase {
    private static final File APK = new File("target/app-v2.apk");
    private static final long HOUR = 60 * 60 * 1000L;

    /** An automatic check stores version 2, posts its notice and sets the next alarm. */
    @Test
    public void autoCheckStoresNewVersionPostsNoticeAndSetsNextAlarm() throws Exception {
        startServer(APK, 2, 1, 12, "fixes");
        autoCheck(ConnectivityManager.TYPE_WIFI, () -> notice() != null);

        assertEquals(2, Util.getNewInfo(app).verCode);
        assertTrue(text(notice()), text(notice()).startsWith("Version: 2 Size: "));
        assertEquals("Update now", noticeButton(notice()).getText().toString());
        // the alarm is set when the check has finished, after the notice
        assertTrue(Device.runUntil(() -> nextAlarm().interval == 12 * HOUR, 5000));
        assertEquals(SystemClock.elapsedRealtime() + 12 * HOUR, nextAlarm().triggerAtTime, 60 * 1000);
    }

    /** A manual check says when the server has nothing newer, and when all retries failed. */
    @Test
    public void manualCheckToastsNoNewVersionOrNetworkError() throws Exception {
        UpdateServer server = startServer(APK, 1, 1, 24, "");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        manualCheck();
        assertTrue(Device.runUntil(() -> "No new version".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(notice());

        server.stop(); // the server can't be reached: each attempt is refused
        Util.setQueryTime(app, 0); // the last check was long ago
        manualCheck();
        assertTrue(Device.runUntil(
                () -> "Network error, please try again later".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Device.runUntilIdle(200, 2000);
        assertEquals(2, ShadowToast.shownToastCount()); // one toast for the check, not one per retry
    }

    /** The notice's button downloads on Wi-Fi from the start and ends in "downloaded". */
    @Test
    public void updateNowOnWifiDownloadsTheApk() throws Exception {
        UpdateServer server = startServer(APK, 2, 1, 24, "");
        autoCheck(ConnectivityManager.TYPE_WIFI, () -> notice() != null);
        noticeButton(notice()).performClick();

        assertTrue(Device.runUntil(() -> "MyApplication update downloaded".equals(title(notice())), 10000));
        assertTrue(server.requests.contains("GET /" + APK.getName() + " bytes=0-"));
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apkFile().toPath()));
    }

    /** A download broken off half way goes on from there and is checked by its MD5. */
    @Test
    public void brokenDownloadResumesWithRange() throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        UpdateServer server = resume(Arrays.copyOf(apk, apk.length / 2));

        assertTrue(Device.runUntil(() -> "MyApplication update downloaded".equals(title(notice())), 10000));
        assertTrue(server.requests.contains("GET /" + APK.getName() + " bytes=" + apk.length / 2 + "-"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void resumedDownloadWithWrongMd5EndsInFileError() throws Exception {
        resume(new byte[(int) APK.length() / 2]);

        assertTrue(Device.runUntil(() -> notice() != null
                && "The downloaded file is damaged".equals(text(notice())), 10000));
        DownloadInfo info = Util.getDownloadInfo(app);
        assertFalse(info.getDownloadFile(app).exists());
        assertFalse(info.getApkFile(app).exists());
    }

    /** On mobile data policy 1 asks first and goes on when told to; policy 5 just downloads. */
    @Test
    public void onMobilePolicy1AsksThenContinues() throws Exception {
        UpdateServer server = startServer(APK, 2, 1, 24, "");
        autoCheck(ConnectivityManager.TYPE_MOBILE, () -> notice() != null);
        noticeButton(notice()).performClick();

        String askText = "Not on Wi-Fi. Continue the download over mobile data?";
        assertTrue(Device.runUntil(() -> askText.equals(text(notice())), 10000));
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("GET")));

        noticeButton(notice()).performClick();
        assertTrue(Device.runUntil(() -> "MyApplication update downloaded".equals(title(notice())), 10000));
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void onMobilePolicy5DownloadsAnyway() throws Exception {
        startServer(APK, 2, 5, 24, "");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        autoCheck(ConnectivityManager.TYPE_MOBILE,
                () -> Util.getDownloadInfo(app) != null && Util.getDownloadInfo(app).state == 4);

        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apkFile().toPath()));
        assertNull(notice());
    }

    /** Past the boot wait on the given network, the screen goes on: the app's automatic check. */
    private void autoCheck(int network, BooleanSupplier done) {
        passBootWait();
        setNetwork(network);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Device.runUntil(done, 10000));
    }

    /** Version 2 found on Wi-Fi, part of its download already on disk, then "update now". */
    private UpdateServer resume(byte[] partial) throws Exception {
        UpdateServer server = startServer(APK, 2, 1, 24, "");
        autoCheck(ConnectivityManager.TYPE_WIFI, () -> notice() != null);
        File part = Util.getDownloadInfo(app).getDownloadFile(app);
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), partial);
        noticeButton(notice()).performClick();
        return server;
    }

    /**
     * UpdateMonitor.doManualUpdate as a tap more than 3 s after the last one, which the double-tap
     * guard would otherwise drop.
     */
    private void manualCheck() throws Exception {
        Field lastClick = UpdateManager.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        UpdateMonitor.doManualUpdate(app);
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private File apkFile() {
        return Util.getDownloadInfo(app).getApkFile(app);
    }

    private static String title(Notification notification) {
        return notification == null ? null
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
