/*
 * Checks single rules that the update cycle depends on, each against the SDK call that applies it.
 * The rules cover when the service may open its progress dialog, when a query is due and how the
 * repeating alarm is timed, plus network, resource, battery, text and size helpers and the packet
 * round trip. Private helpers at the end fake the inputs: a start command for the dialog, a past
 * query time written straight into preferences, the next scheduled alarm and a sticky battery
 * broadcast.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.PacketPolicies;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.helper.SystemInfo;
import com.tallalix.updateself.helper.TextHelper;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.RClassUtils;
import com.tallalix.updateself.util.UiCountUtils;
import com.tallalix.updateself.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The rules that the update cycle rests on. */
public class RulesTest extends AppTestBase {
    /**
     * One hour in milliseconds, as a long so that products such as 24 * HOUR stay long arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /** A dialog is held back only when the app is no service, shows no dialog and is not in use. */
    @Test
    public void dialogHeldBackOnlyWhileAppIsNotInUse() {
        ServiceController<UpdateSelfService> service = Robolectric.buildService(UpdateSelfService.class).create();
        // A freshly created service with no entered activity, no visible dialog and no service
        // flag is the one case that holds the dialog back.
        assertFalse(showsDialog(service));

        UpdateMonitor.enterApplication(app);
        assertTrue(showsDialog(service));
        // Each condition is undone right after its check, so the next check proves a single cause
        // on its own.
        UpdateMonitor.leaveApplication(app);

        Util.saveDialogVisible(app, true);
        assertTrue(showsDialog(service));
        Util.saveDialogVisible(app, false);

        UpdateMonitor.Builder.getInstance(app).setApplicationIsServices(true);
        assertTrue(showsDialog(service));

        // a launcher counts its own activities, not the entry record
        UpdateMonitor.Builder.getInstance(app).setApplicationIsServices(false).setAppIsLauncher(true);
        UpdateMonitor.enterApplication(app);
        assertFalse(showsDialog(service));
        UiCountUtils.addUiCount();
        // The finally lowers the static UI count even when the assertion fails, so the count is
        // never left raised.
        try {
            assertTrue(showsDialog(service));
        } finally {
            UiCountUtils.reduceUiCount();
        }
    }

    /** A query is due once updateFrequency whole hours have passed; the alarm waits out the rest, then repeats at it. */
    @Test
    public void queryDueAfterUpdateFrequencyAndTimerWaitsRemainingHours() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight-saving hour in the app's date round trip
        try {
            queryDueAndTimer();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void queryDueAndTimer() {
        // With no query time stored yet, a query is due at once.
        assertTrue(UpdateMonitor.shouldExecuteQuery(app));
        // 23.5 hours is under the 24-hour interval and 24.5 is over it; only whole hours count, so
        // the half hour keeps each case clear of the boundary.
        lastQueryHoursAgo(23.5);
        assertFalse(UpdateMonitor.shouldExecuteQuery(app));
        lastQueryHoursAgo(24.5);
        assertTrue(UpdateMonitor.shouldExecuteQuery(app));

        lastQueryHoursAgo(10.5);
        // With the last query 10.5 hours ago, the whole hours passed count as 10, so the first
        // alarm fires 24 - 10 = 14 hours from now and then repeats every 24 hours.
        UpdateMonitor.getInstance(app).startTimer();
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // Exact equality holds because Robolectric's clock does not move on its own between
        // scheduling and reading.
        assertEquals(SystemClock.elapsedRealtime() + 14 * HOUR, alarm.triggerAtTime);
        assertEquals(24 * HOUR, alarm.interval);

        // With argument 0 the expected first trigger is 10 hours out instead of 14, with the same
        // 24-hour repeat.
        UpdateMonitor.getInstance(app).setTimerRepeating(0);
        alarm = nextAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 10 * HOUR, alarm.triggerAtTime);
        assertEquals(24 * HOUR, alarm.interval);
    }

    /** A device without a mobile radio has no WAP connection. */
    @Test
    public void noWapConnectionWithoutMobileRadio() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(NetworkHelper.isWapConnection(app));
    }

    /** A drawable looked up by name resolves in the app's own package as in the framework's. */
    @Test
    public void drawableByNameFindsAppAndFrameworkDrawables() {
        assertEquals(R.drawable.updateself_ic_notify_small,
                RClassUtils.getDrawableByName("updateself_ic_notify_small", app.getPackageName()));
        // Passing the package "android" makes the same lookup resolve framework drawables.
        assertEquals(android.R.drawable.ic_delete, RClassUtils.getDrawableByName("ic_delete", "android"));
    }

    @Test
    public void batteryReliableAbove20PercentOrOnPower() {
        // Level over scale gives the fraction: 20/100 = 0.20 is not above the 0.2 threshold, while
        // 21/100 is; charging, or any plugged source, makes even 5% reliable.
        assertFalse(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertTrue(battery(21, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertTrue(battery(5, BatteryManager.BATTERY_STATUS_CHARGING, 0));
        assertTrue(battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB));
    }

    @Test
    public void changelogTrimmedAndProgressInWholePercent() {
        // Outer whitespace is stripped while inner line breaks stay; null and blank input both
        // give an empty string.
        assertEquals("1. Fixes\n2. Faster", TextHelper.formatChangelog("  1. Fixes\n2. Faster \n"));
        assertEquals("", TextHelper.formatChangelog(null));
        assertEquals("", TextHelper.formatChangelog(" \n "));
        assertEquals("0%", TextHelper.formatProgress(0f));
        // 0.256 is 25.6%, shown as 26%, so the percentage is rounded, not truncated.
        assertEquals("26%", TextHelper.formatProgress(0.256f));
        assertEquals("100%", TextHelper.formatProgress(1f));
    }

    @Test
    public void sizeChangesUnitAtEachEdge() {
        long kb = 1024, mb = kb * kb, gb = kb * mb;
        // Below 1024 a size is whole bytes; from each power of 1024 up it switches unit with two
        // decimals, and from 20 GB on it is capped as "20GB+".
        assertEquals("1023B", Utils.formatSize(kb - 1));
        assertEquals("1.00KB", Utils.formatSize(kb));
        assertEquals("1023.00KB", Utils.formatSize(mb - kb));
        assertEquals("1.00MB", Utils.formatSize(mb));
        assertEquals("1023.00MB", Utils.formatSize(gb - mb));
        assertEquals("1.00GB", Utils.formatSize(gb));
        assertEquals("19.00GB", Utils.formatSize(19 * gb));
        assertEquals("20GB+", Utils.formatSize(20 * gb));
    }

    /** What the app sends is what the server reads back, and the reverse. */
    @Test
    public void packetSurvivesPackEncryptDecryptUnpack() throws Exception {
        Map<String, String> payload = new HashMap<>();
        // A non-ASCII value and an empty value check that the encoding and empty fields survive
        // the round trip.
        payload.put("channelId", "渠道-7");
        payload.put("customId", "");
        String frame = PacketPolicies.pack(PacketPolicies.MSG_CODE_QUERY, payload);

        byte[] packet = PacketPolicies.encrypt(frame);
        assertEquals(0, packet.length % 8);
        byte[] plain = PacketPolicies.dencrypt(packet);
        int length = plain.length;
        // The decrypted buffer can end in zero bytes up to the 8-byte multiple, so trailing zeros
        // are cut before decoding as UTF-8.
        while (plain[length - 1] == 0) {
            length--;
        }
        String decrypted = new String(Arrays.copyOf(plain, length), "utf-8");
        assertEquals(frame, decrypted);

        // Both sides go through JSONObject before comparing, so the unpacked result must carry the
        // same keys and values as the payload.
        assertEquals(new JSONObject(payload).toString(),
                new JSONObject(PacketPolicies.unpack(PacketPolicies.MSG_CODE_QUERY, decrypted)).toString());
        // The frame's head field must be 56 characters long and end with the message code as eight
        // upper-case hex digits.
        String head = new JSONObject(frame).getString("head");
        assertEquals(56, head.length());
        assertTrue(head, head.endsWith(String.format("%08X", PacketPolicies.MSG_CODE_QUERY)));
    }

    /** Asks the service for the progress dialog (flag 3004); true when it opened one. */
    private boolean showsDialog(ServiceController<UpdateSelfService> service) {
        // startCommand(0, 1) passes flags 0 and start id 1; idling the main looper runs whatever
        // the command posted before the started-activity queue is read.
        service.withIntent(new Intent(app, UpdateSelfService.class)
                .putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_DOWNLOAD_PROGRESS)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also removes the entry, so each call sees only the activity
        // started by its own command.
        return shadowOf(app).getNextStartedActivity() != null;
    }

    /** The stored end of the last check (Util keeps it under this key; it has no setter for a past time). */
    private void lastQueryHoursAgo(double hours) {
        // commit writes synchronously, so the value is in place before the next SDK call reads it.
        app.getSharedPreferences("updateself", Context.MODE_PRIVATE).edit()
                .putLong("last_query_time", System.currentTimeMillis() - (long) (hours * HOUR)).commit();
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private boolean battery(int level, int status, int plugged) {
        // Being sticky, the latest battery broadcast replaces the previous one, so each call tests
        // only its own level, status and plug values.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        return SystemInfo.isBatteryReliable(app, 0.2f);
    }
}
