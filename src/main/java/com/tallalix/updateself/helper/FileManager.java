/*
 * Manages the downloaded self-update APK: it clears leftover files from an earlier download,
 * checks a finished APK against the expected MD5 and the installed version, and passes it to an
 * installer. deleteUnuselessFile and installApkFileInner both read the saved DownloadInfo. Both
 * reject APKs whose versionCode is not above the running app's and send a quiet-install broadcast.
 * The launcher policy flag then decides between doing nothing, showing UpdateCheckDialogActivity,
 * or installing. Installing tries Util.backgroundInstallAPK first and falls back to
 * foregroundInstallApk. installApkFile runs the same checks as a task on the shared query
 * executor.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tallalix.updateself.activity.UpdateCheckDialogActivity;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CloseUtils;
import com.tallalix.updateself.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

public class FileManager {

    private static final String TAG = "FileManager";

    /*
     * 清理上次下载遗留的无用文件.返回1表示已处理安装,返回2表示存在未完成的下载,否则返回0
     */
    public static int deleteUnuselessFile(final Context context, HttpManager.NewUpdateInfo appInfo) {
        // 上次下载信息
        DownloadInfo preDownInfo = Util.getDownloadInfo(context);

        // With no saved record of an earlier download there is nothing to clean or install, so 0
        // is returned.
        if (preDownInfo == null) {
            Logcat.e(TAG, "deleteUnuselessFile no history download info exist, do nothing");
            return 0;
        }
        if (appInfo == null) {
            Logcat.e(TAG, "deleteUnuselessFile no new download info exist, do nothing");
            return 0;
        }

        // 如果服务器最新的版本不是之前下载的,则删除之前下载过的apk和临时文件
        if (!preDownInfo.md5.equals(appInfo.md5)) {
            Logcat.e(TAG, "deleteUnuselessFile delete history download info exist, do nothing");
            // Reached only when the server's MD5 differs from the saved one. The earlier
            // download's finished APK and its partial file are both removed, so an outdated build
            // is neither installed nor resumed.
            File preApkFile = preDownInfo.getApkFile(context);
            if (preApkFile.exists()) {
                preApkFile.delete();
            }

            File preTmpFile = preDownInfo.getDownloadFile(context);
            if (preTmpFile.exists()) {
                preTmpFile.delete();
            }
        }

        // 上次apk是否已经下载完成
        File preApkFile = preDownInfo.getApkFile(context);
        // Kept so the update dialog can show it; it stays null when the archive can't be parsed or
        // belongs to another package.
        String versionName = null;
        // After the cleanup above, this file normally exists only when the earlier download
        // matches the server's current MD5.
        if (preApkFile.exists()) {
            try {
                PackageManager pm = context.getPackageManager();
                // Parses the APK without installing it. A null result or a different package name
                // skips the version check rather than rejecting the file.
                PackageInfo packageInfo = pm.getPackageArchiveInfo(preApkFile.getAbsolutePath(), 0);
                if (null != packageInfo
                        && context.getPackageName().equals(packageInfo.packageName)) {
                    versionName = packageInfo.versionName;
                    int apkVersion = packageInfo.versionCode;
                    int localVersion = Utils.getAppVersionCode(context);
                    // An equal or older versionCode means the update is already applied; for
                    // example, APK 12 against installed 12 returns 0. The APK file is left on disk
                    // in that case.
                    if (apkVersion <= localVersion) {
                        Logcat.d(TAG, "deleteUnuselessFile install apk version is small, return!!!");
                        return 0;
                    }
                }
            } catch (Exception err) {
                // A parse failure is only logged; the MD5 comparison below still decides what
                // happens to the file.
                Logcat.d(TAG, "install err = " + err);
            }
            // An empty or mismatching digest sends control to the else branch, which deletes the
            // APK and falls through to the partial-download check.
            String fileMd5 = Util.getFileMd5(preApkFile.getAbsolutePath());
            if (!TextUtils.isEmpty(fileMd5) && fileMd5.equals(preDownInfo.md5)) {
                Logcat.e(TAG, "deleteUnuselessFile INSTALL_APK_QUIETLY, do nothing");
                // Sent before the policy checks, so the broadcast goes out even when the launcher
                // policy then returns without installing.
                Intent it = new Intent("android.intent.action.INSTALL_APK_QUIETLY");
                it.putExtra("package", context.getPackageName());
                context.sendBroadcast(it);
                // 返回是否安装
                boolean isLauncherApp = Util.isLauncerType(context);
                int policyFlag = Util.getLauncherPolicyFlag(context);
                boolean isNightTimeOk = Util.isNightTime();
                Logcat.d(TAG, ">>>>>>>>intall deleteUnuselessFile tip  isLauncherApp = "
                        + isLauncherApp + ">>> policyFlag = " + policyFlag
                        + ">>> [00:30~05:59] isNightTimeOk =" + isNightTimeOk);
                // Launcher-type apps follow the policy flag. Flag 2 outside the night window
                // returns 1 with no install, and flag 1 shows the confirm dialog and returns 1.
                // Any other flag, or flag 2 at night, falls through to the install; non-launcher
                // apps always install.
                if (isLauncherApp) {
                    if (policyFlag == 2 && !isNightTimeOk) {// 静默升级不会去启动APP。
                                                            // 不是00：30~05：59之间
                        return 1;
                    } else if (policyFlag == 1) {
                        UpdateCheckDialogActivity.show(context, versionName);
                        return 1;
                    }
                }
                // The background installer is tried first; only when it reports failure is the
                // user-visible installer launched.
                boolean installRes = Util.backgroundInstallAPK(context, preApkFile);
                if (!installRes) {
                    foregroundInstallApk(context, preApkFile);
                }
                // 1 means a verified APK was handled, whether it was installed, deferred by policy
                // or left to the dialog.
                return 1;
            } else {
                Logcat.e(TAG, "deleteUnuselessFile INSTALL_APK_QUIETLY, do nothing");
                preApkFile.delete();
            }
        }
        // 临时文件大于1K、状态为3且7天内有修改,则返回2
        File preTmpFile = preDownInfo.getDownloadFile(context);
        // A partial download counts as resumable only when it is over 1024 bytes, the saved state
        // is 3 and it changed within the last 7 days. Otherwise 0 is returned and the file stays
        // on disk.
        if (preTmpFile.exists()) {
            if (preTmpFile.length() > 1024 && preDownInfo.state == 3) {
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int; a file
                // last touched 8 days ago gives false.
                boolean loadingTime = (System.currentTimeMillis() - preTmpFile.lastModified()) < 7 * 24 * 60 * 60 * 1000;
                if (loadingTime)
                    return 2;
            }
            Logcat.d(TAG, "delete old download file");
        }
        return 0;

    }

    /**
     * Opens the system package installer in visible mode on the file at the saved download path,
     * with no MD5 or version check. It returns quietly when there is no saved info, no path, or no
     * file at that path.
     */
    public static void startInstall(Context context) {
        Logcat.d("TallalixLiteOdm", ">>>>>>>startInstall =========== = ");
        String filepath = null;
        DownloadInfo preDownInfo = Util.getDownloadInfo(context);

        if (preDownInfo == null) {
            Logcat.e(TAG, "deleteUnuselessFile no history download info exist, do nothing");
            return;
        }

        //直接从info中得到apk文件路径
        filepath = preDownInfo.getDownloadFilePath(context);
        Logcat.d("TallalixLiteOdm", ">>>>>>>startInstall filepath = " + filepath);
        if (TextUtils.isEmpty(filepath)) {
            return;
        }
        File file = null;
        try {
            file = new File(filepath);
            if (null == file || !file.exists()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);

        Uri data;
        // From Android N on, a content URI from MyFileProvider is used instead of a file URI. Its
        // authority is the package name plus MY_PROVIDER_NAME and must match the provider's
        // manifest entry for getUriForFile to succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + MyFileProvider.MY_PROVIDER_NAME;
            data = MyFileProvider.getUriForFile(context, authority, file);
            try {
                // Read and write access to the URI is also granted to one fixed package. A failure
                // there is only logged and does not stop the launch.
                context.grantUriPermission("com.zhuoyi.security.service", data,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception err) {
                Logcat.e("TallalixLiteOdm", ">>>>>>>appInstall err:" + err);
            }
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            data = Uri.fromFile(file);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Marks this launch as visible; foregroundInstallApk sends "silent" under the same key.
        i.putExtra("installType", "visible");

        // Data and type are set together because setting them one after the other would make each
        // call clear the other.
        i.setDataAndType(data, "application/vnd.android.package-archive");
        try {
            // Any failure to start the installer, such as no activity handling the intent, is only
            // logged.
            context.startActivity(i);
        } catch (Exception e) {
            Logcat.e("TallalixLiteOdm", ">>>>>>>>>>>>>>>>>>>>>>appInstall error:" + e);
        }
    }

    /*
     * 安装已下载的文件
     */
    public static void installApkFile(final Context context) {
        // The call returns as soon as the task is submitted; hashing, archive parsing and
        // installing happen later on the executor.
        final ExecutorService service = UpdateMonitor.getQueryRequestExecutor();
        service.submit(new Runnable() {
            @Override
            public void run() {
                Logcat.d(TAG, "installApkFile Thread:" + Thread.currentThread().getName());
                installApkFileInner(context);
            }
        });
    }

    /**
     * Runs the same verification and policy steps as deleteUnuselessFile, but deletes no stale
     * files and returns nothing.
     */
    private static void installApkFileInner(Context context) {
        // 上次下载信息
        DownloadInfo downInfo = Util.getDownloadInfo(context);
        if (downInfo == null) {
            Logcat.e(TAG, "installApkFile apk file incorrect, file not found");
            return;
        }

        File apkFile = downInfo.getApkFile(context);
        // Proceeds when the download reports complete or the APK already exists, and saves the
        // DownloadInfo back first; otherwise there is nothing to install yet.
        if (downInfo.downloadComplete(context) || apkFile.exists()) {
            Util.saveDownloadInfo(context, downInfo);
        } else {
            return;
        }

        String versionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (null != packageInfo
                    && context.getPackageName().equals(packageInfo.packageName)) {
                versionName = packageInfo.versionName;
                int apkVersion = packageInfo.versionCode;
                int localVersion = Utils.getAppVersionCode(context);
                // A versionCode not above the installed one stops here, as in deleteUnuselessFile.
                if (apkVersion <= localVersion) {
                    Logcat.d(TAG, "installApkFile install apk version is small, return!!!");
                    return;
                }
            }
        } catch (Exception err) {
            Logcat.d(TAG, "install err = " + err);
        }
        // True only when running inside that fixed package. Only then may the APK need decoding,
        // and only then is it deleted after a successful background install.
        final boolean isCleanSecurity = context.getPackageName().equals(
                "com.zhuoyi.security.service");
        String fileMd5 = Util.getFileMd5(apkFile.getAbsolutePath());
        // A mismatch only logs both digests. Unlike deleteUnuselessFile, nothing is deleted here.
        if (TextUtils.isEmpty(fileMd5) || !fileMd5.equals(downInfo.md5)) {
            Logcat.e(TAG, "installApkFile apk file incorrect, file md5: " + fileMd5);
            Logcat.e(TAG, "installApkFile apk file incorrect, right md5:" + downInfo.md5);
        } else {
            if (isCleanSecurity) {
                // If the file at the download path does not parse as an archive, apkFile is
                // decoded into a sibling file ending in .decode. Installing continues with that
                // copy and the undecoded APK is deleted. A decode failure ends the method.
                if (!isApkFile(context, downInfo.getDownloadFilePath(context))) {
                    apkFile = getDecodeFile(context, apkFile,
                            downInfo.getDownloadFilePath(context) + ".decode");
                    if (apkFile == null) {
                        return;
                    }
                    downInfo.getApkFile(context).delete();
                }
            }
            // Only receivers holding the named permission get this broadcast.
            Intent it = new Intent("android.intent.action.ZHUOYOU_INSTALL_APK_QUIETLY");
            it.putExtra("package", context.getPackageName());
            context.sendBroadcast(it, "com.zhuoyi.app.permission.INTERNEL_FLAG");

            // 返回是否安装
            boolean isLauncherApp = Util.isLauncerType(context);
            int policyFlag = Util.getLauncherPolicyFlag(context);
            boolean isNightTimeOk = Util.isNightTime(); 
            
            Logcat.d(TAG, ">>>>>>>>intall installApkFileInner tip  isLauncherApp = " + isLauncherApp
                    + ">>> policyFlag = " + policyFlag + ">>> [00:30~05:59] isNightTimeOk ="
                    + isNightTimeOk);
            // Same launcher policy as in deleteUnuselessFile: flag 2 outside the night window, or
            // flag 1 with its dialog, returns before any install.
            if (isLauncherApp) {
                if (policyFlag == 2 && !isNightTimeOk) {
                    return;// 静默升级不会去启动APP
                                      // 不是00：30~05：59之间
                } else if (policyFlag == 1) {
                    UpdateCheckDialogActivity.show(context, versionName);
                    return;
                }
            }
            boolean installRes = Util.backgroundInstallAPK(context, apkFile);
            if (installRes && isCleanSecurity) { // 安全中心安装之后要删除包
                apkFile.delete();
            }
            if (!installRes) {
                foregroundInstallApk(context, apkFile);
            }
        }
    }

    /**
     * Starts the system installer for apkFile in a new task with installType "silent". From
     * Android N on it uses a content URI with read and write grants; earlier versions get a file
     * URI. Any exception, including no matching activity, is only logged.
     */
    public static void foregroundInstallApk(Context context, final File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW); 
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = context.getPackageName() + MyFileProvider.MY_PROVIDER_NAME;
                uri = MyFileProvider.getUriForFile(context, authority, apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try {
                    context.grantUriPermission("com.zhuoyi.security.service", uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception err) {
                    Logcat.e(TAG, "installApkFile grantUriPermission : " + err);
                }
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.putExtra("installType", "silent");
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            Logcat.d(TAG, "[uri no grant]:"+ uri); 
            context.startActivity(intent);
        } catch (Exception e) {
            Logcat.e(TAG, "installApkFile apk file Exception: " + e.toString());
        }
    }

    /**
     * Writes a decoded copy of file to outputFile and returns it. If reading or writing fails it
     * returns null; the input stream is closed either way.
     */
    private static File getDecodeFile(final Context context, final File file, String outputFile) {
        InputStream is = null;
        File decodeFile = null;
        try {
            is = new FileInputStream(file);
            writeToLocal(outputFile, is);
            decodeFile = new File(outputFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloseUtils.closeQuietly(is);
        }

        return decodeFile;
    }

    // 每个字节与2异或后写入目标文件
    private static void writeToLocal(String destination, InputStream input)
            throws IOException {
        // Each chunk is decoded into a separate buffer and only the bytes read are written; a
        // short final read of 300 bytes writes exactly 300.
        byte[] buffer = new byte[1024];
        byte[] decoded = new byte[1024];
        int read;
        FileOutputStream out = new FileOutputStream(destination);
        try {
            while ((read = input.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    decoded[i] = (byte) (buffer[i] ^ 2);
                }
                out.write(decoded, 0, read);
                out.flush();
            }
        } finally {
            // The output stream is closed even when a read or write throws; the caller closes the
            // input stream.
            out.close();
        }
    }

    /**
     * True whenever PackageManager can parse the path as a package archive; the activities asked
     * for with GET_ACTIVITIES are never examined.
     */
    private static boolean isApkFile(Context context, String archiveFilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return true;
        }
        return false;
    }
}
