/*
 * Starts a service with the call that the platform version requires, and logs any failure to start
 * it instead of throwing.
 */
package com.tallalix.updateself.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tallalix.updateself.helper.Logcat;

public class CommonUtil {
    private static final String TAG = "CommonUtil";

    /**
     * From O on the service is started in the foreground; it calls startForeground at once.
     */
    public static void startService(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception err) {
            Logcat.e(TAG, "startService err:" + err);
        }
    }
}
