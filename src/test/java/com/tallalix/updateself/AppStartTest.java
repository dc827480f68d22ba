/*
 * Checks what MyApplication leaves behind in the main process right after start. It expects an
 * UpdateMonitor instance, the test notification icon as the default, a non-service app flag, a
 * receiver for screen-on and a pending alarm. The alarm's saved intent must carry UpdateMonitor's
 * monitor action and target UpdateSelfReceiver.
 */
package com.tallalix.updateself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.tallalix.updateself.app.UpdateSelfReceiver;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.UpdateMonitor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppStartTest extends AppTestBase {

    /** MyApplication starts the SDK in the main process. */
    @Test
    public void startMakesMonitorRegistersReceiverAndSetsQueryAlarm() {
        assertTrue(app instanceof MyApplication);
        assertNotNull(UpdateMonitor.getInstance(app));
        assertEquals(R.drawable.ic_notify_small_test, Util.readDefaultIcon(app));
        assertTrue(!Util.isAppIsServices(app));

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertNotNull(alarm);
        // peekNextScheduledAlarm returns only the earliest alarm, so this assumes that the query
        // alarm is the first or only one scheduled at start.
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdateMonitor.MONITOR_INTENT_ACTION, alarmIntent.getAction());
        assertEquals(UpdateSelfReceiver.class.getName(), alarmIntent.getComponent().getClassName());
    }
}
