package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.io.File;

public class SystemInfo {
    private static final String TAG = "SystemInfo";

    /**
     * Root is reported when an "su" file exists in one of the listed directories. eng and
     * userdebug builds return false before any check, so root is never reported on them.
     */
    public static boolean hasRooted() {
        if (Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug")) {
            // ROOT has been opened in debug mode
            return false;
        }

        String[] paths = {"/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/vendor/bin"};
        for (int i=0; i<paths.length; i++) {
            File f = new File(paths[i], "su");
            if (f.exists()) {
                Logcat.d(TAG, "HasRooted: rooted");
                return true;
            }
        }

        Logcat.d(TAG, "HasRooted: not rooted");
        return false;
    }

    /**
     * Determine if the power is reliable
     * <p>
     * Require the provided <var>minimumLevelNeeded</var>. If
     * <var>ignoreConenctedState</var> is <code>false</code> then being
     * charging or connected to power (usb or ac) meets all criteria and returns true. If
     * <var>ignoreConenctedState</var> is <code>true</code> then when connected
     * to power, the charging level will also be required to meet
     * <var>minimumLevelNeeded</var>.
     *
     * @param context
     * @param minimumLevelNeeded value of 0.0 to 1.0, the power to check with.
     * @param ignoreConenctedState set to true to also check charging level.
     *
     */
    public static boolean isBatteryReliable(Context context, float minimumLevelNeeded,
            boolean ignoreConenctedState) {
        // Get the current battery level and status
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver, the sticky ACTION_BATTERY_CHANGED intent is returned and nothing
        // is registered. This reads the last broadcast battery state once.
        Intent result = context.registerReceiver(null, ifilter);

        int currentLevel = result.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Level is a fraction of EXTRA_SCALE. Level 45 with scale 100 gives 0.45, which passes 0.4
        // but not 0.45 because the comparison is strict. A value of -1 for either extra fails the
        // level check.
        int maxLevel = result.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        boolean currentStateValid = false;

        if (!ignoreConenctedState) {
            // Dont ignore the connected state so check for charging states
            int batteryStatus = result.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

            // Check the "plugged" state
            int chargePlug = result.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean isUSB = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean isAC = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            // Charging, full, USB or AC each passes whatever the level is. A wireless plug on its
            // own does not count.
            currentStateValid = isCharging || isUSB || isAC;
        }

        // We can have no state issues OR valid power range
        return currentStateValid
                || (currentLevel > 0
                && maxLevel > 0
                && ((float)currentLevel / (float)maxLevel) > minimumLevelNeeded);
    }

    /**
     * Charging or a USB/AC plug alone is enough to pass.
     */
    public static boolean isBatteryReliable(Context context, float minimumLevelNeeded) {
        return isBatteryReliable(context, minimumLevelNeeded, false);
    }
}
