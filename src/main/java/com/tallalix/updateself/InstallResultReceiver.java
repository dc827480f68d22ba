/*
 * Receives the PackageInstaller status broadcast for a background install and, when the install
 * did not succeed, retries it in the foreground using the APK path carried in the same intent. A
 * missing status extra counts as failure, so such a broadcast also triggers the fallback. Success
 * is only logged.
 */
package com.tallalix.updateself;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.tallalix.updateself.helper.FileManager;
import com.tallalix.updateself.helper.Logcat;

import java.io.File;

public class InstallResultReceiver extends BroadcastReceiver {
    /**
     * Extra name for the APK path; whoever builds the install status intent must put it there, or
     * the fallback below has nothing to install.
     */
    public static final String KEY_APK_PATH = "apkPath";
    private static final String TAG = "updateSelf";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logcat.d(TAG, ">>>>>>>>>>>onReceive!");
        if (intent != null) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status != PackageInstaller.STATUS_SUCCESS) {
                String text = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                try {
                    String apkPath = intent.getStringExtra(KEY_APK_PATH);
                    Logcat.e(TAG, "Install FAILURE status_massage" + text + ",apkPath:" + apkPath);

                    // Without a path the file cannot be located, so the failure ends at the log
                    // line above.
                    if (TextUtils.isEmpty(apkPath)) {
                        return;
                    }

                    // Fall back to an installation in the foreground
                    File file = new File(apkPath);
                    if (file.exists()) {
                        FileManager.foregroundInstallApk(context, file);
                    } else {
                        Logcat.e(TAG, "apkPath not exist will return:" + apkPath);
                    }
                } catch (Exception e) {
                    // Any exception from the fallback is logged and swallowed, so the broadcast
                    // still returns normally.
                    Logcat.e(TAG, "installApkFile apk file Exception: " + e.toString());

                }
            } else {
                Logcat.d(TAG, "APP Install Success!");
            }
        }
    }
}
