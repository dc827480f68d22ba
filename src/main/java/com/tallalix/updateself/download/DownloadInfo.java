/*
 * Holds one APK download's URL, checksum, version and size. It maps the download to two files in
 * the download directory: a .tmp file that is appended to while downloading, and an .apk file it
 * becomes once complete. Util stores the record as JSON of its public fields, so every public
 * field here is persisted.
 */
package com.tallalix.updateself.download;

import android.content.Context;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.util.StringUtils;

import java.io.File;

/**
 * Record of one APK download. State: 1 new, 2 downloading, 3 paused, 4 done. Type: 1 foreground,
 * 2 background.
 */
public class DownloadInfo {
    public String md5;
    public String url;
    public int type;
    public int verCode;
    public long totalSize;
    public int state;

    public DownloadInfo(String md5, String url, int type, int verCode, long totalSize) {
        this.md5 = md5;
        this.url = url;
        this.type = type;
        this.verCode = verCode;
        this.totalSize = totalSize;
        this.state = 1;
    }

    /**
     * The partial file that a download appends to.
     */
    public File getDownloadFile(Context context) {
        return new File(getDownloadDir(context), getFileName(context) + ".tmp");
    }

    /**
     * The finished APK.
     */
    public File getApkFile(Context context) {
        return new File(getDownloadDir(context), getFileName(context) + ".apk");
    }

    public String getDownloadFilePath(Context context) {
        // Gives the finished APK's path, not the partial file's.
        return getApkFile(context).getAbsolutePath();
    }

    public void downloadPaused() {
        state = 3;
    }

    /**
     * Renames the partial file to the APK once it holds all totalSize bytes. True when the APK
     * exists.
     */
    public boolean downloadComplete(Context context) {
        File downloadFile = getDownloadFile(context);
        File apkFile = getApkFile(context);
        // Renames only when the byte count matches totalSize exactly; a shorter or longer partial
        // file is left in place. An old APK of the same name is deleted first so the rename has a
        // free target.
        if (downloadFile.exists() && downloadFile.length() == totalSize) {
            apkFile.delete();
            downloadFile.renameTo(apkFile);
        }
        // Also true when an earlier call already renamed the file, so calling this twice gives the
        // same result.
        if (apkFile.exists()) {
            state = 4;
            return true;
        }
        return false;
    }

    private static File getDownloadDir(Context context) {
        String path = Custom.getDownloadPtah(context);
        File root = context.getExternalFilesDir(null);
        // Falls back to internal storage when the external files dir is unavailable.
        if (root == null) {
            root = context.getFilesDir();
        }
        return new File(root, StringUtils.isEmpty(path) ? Custom.UPDATE_DIR_PATH : path);
    }

    private String getFileName(Context context) {
        String name = Custom.getAPKName(context);
        // E.g. verCode 12 and no configured name give update_12.tmp and update_12.apk, so each
        // version has its own files.
        return (StringUtils.isEmpty(name) ? "update" : name) + "_" + verCode;
    }
}
