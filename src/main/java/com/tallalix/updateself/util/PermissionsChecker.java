/*
 * Reports whether the running process holds a named permission, checking at runtime only on API 23
 * and above.
 */
package com.tallalix.updateself.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionsChecker {

    public static boolean isPermissionOk(Context context, String perssionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0才用动态权限
            int permission = context.checkPermission(perssionName, Process.myPid(), Process.myUid());
            if (permission != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        // Reached when the permission is granted, or on any release before API 23, where no check
        // runs.
        return true;
    }

}
