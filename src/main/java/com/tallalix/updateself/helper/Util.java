/*
 * Reads and writes all persisted state of the update SDK through one private SharedPreferences
 * file, one key per value, using apply() so disk writes happen asynchronously. Records such as the
 * update info and the download record are written by save as a JSON object of their public
 * non-static fields. load and fromJson read them back into a fresh instance, and load returns null
 * when nothing is stored. Util also holds helpers used along the update path: the night-time
 * check, package lookups, the MD5 that verifies downloads, and the PackageInstaller session that
 * installs a finished APK.
 */
package com.tallalix.updateself.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.tallalix.updateself.InstallResultReceiver;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CloseUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Calendar;

/**
 * Stored state of the update SDK, kept in one SharedPreferences file. The update info and the
 * download record are stored whole, as JSON of their public fields.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * Name of the SharedPreferences file; renaming it loses every value stored below.
     */
    private static final String PREFS_NAME = "updateself";

    /**
     * Key names are the stored form, so changing one orphans the values saved under the old name.
     */
    private static final String KEY_NEW_INFO = "new_info";
    private static final String KEY_DOWNLOAD_INFO = "download_info";
    private static final String KEY_DOWNLOAD_SIZE = "download_size";
    private static final String KEY_DOWNLOAD_TIMEOUT = "download_timeout";
    private static final String KEY_QUERY_TIME = "query_time";
    private static final String KEY_LAST_QUERY_TIME = "last_query_time";
    private static final String KEY_FIRST_ENTER = "first_enter";
    private static final String KEY_OLD_VERSION = "old_version";
    private static final String KEY_PROGRESS_PID = "progress_pid";
    private static final String KEY_ENTRY_INFO = "entry_info";
    private static final String KEY_DIALOG_VISIBLE = "dialog_visible";
    private static final String KEY_APP_IS_SERVICES = "app_is_services";
    private static final String KEY_LAUNCHER_TYPE = "launcher_type";
    private static final String KEY_AUTO_UPDATE = "auto_update";
    private static final String KEY_DEFAULT_ICON = "default_icon";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_LAUNCHER_ACTIVITY = "launcher_activity";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Update info and download record

    public static HttpManager.NewUpdateInfo getNewInfo(Context context) {
        // Null when no info was ever saved or the stored JSON fails to parse.
        return load(context, KEY_NEW_INFO, new HttpManager.NewUpdateInfo());
    }

    public static void saveNewInfo(Context context, HttpManager.NewUpdateInfo info) {
        save(context, KEY_NEW_INFO, info);
    }

    /**
     * The stored update info, or one with the default update frequency; never null.
     */
    public static HttpManager.NewUpdateInfo loadUpdateInfo(Context context) {
        HttpManager.NewUpdateInfo info = getNewInfo(context);
        if (info == null) {
            info = new HttpManager.NewUpdateInfo();
            // Only updateFrequency gets a default; every other field stays at zero or null.
            info.updateFrequency = UpdateMonitor.DEFAULT_UPDATE_FREQUENCY;
        }
        return info;
    }

    public static DownloadInfo getDownloadInfo(Context context) {
        // The placeholder record starts with state 1; the stored state, when present, overwrites
        // it.
        return load(context, KEY_DOWNLOAD_INFO, new DownloadInfo(null, null, 0, 0, 0));
    }

    public static void saveDownloadInfo(Context context, DownloadInfo info) {
        // A null record is ignored, leaving the stored one in place.
        if (info != null) {
            save(context, KEY_DOWNLOAD_INFO, info);
        }
    }

    public static void clearDownloadInfo(Context context) {
        // The partial file on disk is not touched; HttpManager resumes from the file's length, not
        // from this saved size.
        prefs(context).edit().remove(KEY_DOWNLOAD_INFO).remove(KEY_DOWNLOAD_SIZE).apply();
    }

    public static long getDownloadSize(Context context) {
        return prefs(context).getLong(KEY_DOWNLOAD_SIZE, 0);
    }

    public static void saveDownloadSize(Context context, long size) {
        prefs(context).edit().putLong(KEY_DOWNLOAD_SIZE, size).apply();
    }

    public static void saveTimeout(Context context) {
        // Stores the time of the last timeout in wall-clock milliseconds.
        prefs(context).edit().putLong(KEY_DOWNLOAD_TIMEOUT, System.currentTimeMillis()).apply();
    }

    public static void clearTimeout(Context context) {
        prefs(context).edit().remove(KEY_DOWNLOAD_TIMEOUT).apply();
    }

    /**
     * After a successful upgrade: drops the update info, the download record and size and the old
     * version. The settings stay.
     */
    public static void ClearAllSaveInfo(Context context) {
        // The timeout, query times and settings keys are kept.
        prefs(context).edit().remove(KEY_NEW_INFO).remove(KEY_DOWNLOAD_INFO)
                .remove(KEY_DOWNLOAD_SIZE).remove(KEY_OLD_VERSION).apply();
    }

    public static int getLauncherPolicyFlag(Context context) {
        HttpManager.NewUpdateInfo info = getNewInfo(context);
        // -1 when no update info is stored or it can't be parsed.
        return info == null ? -1 : info.policy;
    }

    // Query times

    public static long getQueryTime(Context context) {
        // 0 when never set.
        return prefs(context).getLong(KEY_QUERY_TIME, 0);
    }

    public static void setQueryTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_QUERY_TIME, time).apply();
    }

    /**
     * Wall-clock milliseconds; getLastQueryTime returns 0 before the first mark.
     */
    public static void markQueryTimeNow(Context context) {
        prefs(context).edit().putLong(KEY_LAST_QUERY_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLastQueryTime(Context context) {
        return prefs(context).getLong(KEY_LAST_QUERY_TIME, 0);
    }

    // Flags and settings

    public static boolean getFirstEnter(Context context) {
        // false until a value is saved.
        return prefs(context).getBoolean(KEY_FIRST_ENTER, false);
    }

    public static void saveFirstEnter(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_FIRST_ENTER, value).apply();
    }

    public static int getOldVersion(Context context) {
        // -1 when none is stored; ClearAllSaveInfo returns it to that state.
        return prefs(context).getInt(KEY_OLD_VERSION, -1);
    }

    public static void saveOldVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_OLD_VERSION, version).apply();
    }

    public static int getProgressPid(Context context) {
        // -1 when none is stored.
        return prefs(context).getInt(KEY_PROGRESS_PID, -1);
    }

    public static void saveProgressPid(Context context, int pid) {
        prefs(context).edit().putInt(KEY_PROGRESS_PID, pid).apply();
    }

    public static boolean getEnrtyInfo(Context context) {
        return prefs(context).getBoolean(KEY_ENTRY_INFO, false);
    }

    public static void saveEnrtyInfo(Context context, boolean entered) {
        prefs(context).edit().putBoolean(KEY_ENTRY_INFO, entered).apply();
    }

    public static boolean getDialogVisible(Context context) {
        return prefs(context).getBoolean(KEY_DIALOG_VISIBLE, false);
    }

    public static void saveDialogVisible(Context context, boolean visible) {
        prefs(context).edit().putBoolean(KEY_DIALOG_VISIBLE, visible).apply();
    }

    public static boolean isAppIsServices(Context context) {
        return prefs(context).getBoolean(KEY_APP_IS_SERVICES, false);
    }

    public static void saveAppType(Context context, boolean isService) {
        prefs(context).edit().putBoolean(KEY_APP_IS_SERVICES, isService).apply();
    }

    public static boolean isLauncerType(Context context) {
        return prefs(context).getBoolean(KEY_LAUNCHER_TYPE, false);
    }

    public static void saveLauncherType(Context context, boolean launcher) {
        prefs(context).edit().putBoolean(KEY_LAUNCHER_TYPE, launcher).apply();
    }

    public static boolean isAutoUpdate(Context context) {
        // Defaults to true, so auto update is on until setAutoUpdate(false) is called.
        return prefs(context).getBoolean(KEY_AUTO_UPDATE, true);
    }

    public static void setAutoUpdate(Context context, boolean autoUpdate) {
        prefs(context).edit().putBoolean(KEY_AUTO_UPDATE, autoUpdate).apply();
    }

    public static int readDefaultIcon(Context context) {
        // -1 when no icon is saved.
        return prefs(context).getInt(KEY_DEFAULT_ICON, -1);
    }

    public static void saveDefaultIcon(Context context, int icon) {
        prefs(context).edit().putInt(KEY_DEFAULT_ICON, icon).apply();
    }

    public static String getChannelId(Context context) {
        // null when no channel was saved; the customer id and launcher activity below behave the
        // same way.
        return prefs(context).getString(KEY_CHANNEL_ID, null);
    }

    public static void saveChannelId(Context context, String channelId) {
        prefs(context).edit().putString(KEY_CHANNEL_ID, channelId).apply();
    }

    public static String getCustomerId(Context context) {
        return prefs(context).getString(KEY_CUSTOMER_ID, null);
    }

    public static void saveCustomerId(Context context, String customerId) {
        prefs(context).edit().putString(KEY_CUSTOMER_ID, customerId).apply();
    }

    public static String getLauncherActivity(Context context) {
        return prefs(context).getString(KEY_LAUNCHER_ACTIVITY, null);
    }

    public static void saveLauncherActivity(Context context, String activityName) {
        prefs(context).edit().putString(KEY_LAUNCHER_ACTIVITY, activityName).apply();
    }

    // System

    /**
     * True from 00:30 to 05:59 local time.
     */
    public static boolean isNightTime() {
        Calendar now = Calendar.getInstance();
        // E.g. 00:30 gives 30 and 05:59 gives 359, both inside the range; 06:00 gives 360 and
        // 00:29 gives 29, both outside it.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return minutes >= 30 && minutes < 6 * 60;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // null for a package that isn't installed.
            return null;
        }
    }

    public static String getSystemProperty(Context context, String key, String def) {
        // def is returned when the property has no value.
        return SystemProperties.get(key, def);
    }

    /**
     * Lower-case hex MD5 of the file, or "" when it can't be read.
     */
    public static String getFileMd5(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte, so a readable file always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it; the status goes to
     * InstallResultReceiver with the APK's path. False on any failure.
     */
    public static boolean backgroundInstallAPK(Context context, File apkFile) {
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // A full install session; the APK is written into it as the entry base.apk, with its
            // exact length.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            session = installer.openSession(sessionId);
            in = new FileInputStream(apkFile);
            out = session.openWrite("base.apk", 0, apkFile.length());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // fsync makes sure the bytes reach storage before the session is committed.
            session.fsync(out);
            out.close();

            Intent intent = new Intent(context, InstallResultReceiver.class);
            intent.putExtra(InstallResultReceiver.KEY_APK_PATH, apkFile.getAbsolutePath());
            // Using the session id as the request code gives each session its own PendingIntent,
            // so FLAG_UPDATE_CURRENT does not merge the path extras of two installs.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());
            // True only means the commit was handed to the installer; the outcome arrives later at
            // InstallResultReceiver.
            return true;
        } catch (Exception e) {
            Logcat.e(TAG, "backgroundInstallAPK err:" + e);
            return false;
        } finally {
            CloseUtils.closeQuietly(in);
            CloseUtils.closeQuietly(out);
            // The session is closed after a commit as well as after a failure.
            CloseUtils.closeQuietly(session);
        }
    }

    // JSON of the public fields

    private static void save(Context context, String key, Object record) {
        try {
            JSONObject json = new JSONObject();
            // getFields returns public fields, inherited ones included; static ones are skipped so
            // constants are not stored.
            for (Field field : record.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // JSONObject.put with a null value leaves the key out, so a null String field is
                // not stored. On load, that field keeps the record's default.
                json.put(field.getName(), field.get(record));
            }
            prefs(context).edit().putString(key, json.toString()).apply();
        } catch (Exception e) {
            Logcat.e(TAG, "save " + key + " err:" + e);
        }
    }

    private static <T> T load(Context context, String key, T record) {
        String stored = prefs(context).getString(key, null);
        // Nothing stored yields null, not the record passed in.
        if (stored == null) {
            return null;
        }
        try {
            return fromJson(new JSONObject(stored), record);
        } catch (Exception e) {
            Logcat.e(TAG, "load " + key + " err:" + e);
            return null;
        }
    }

    /**
     * Fills the record's public int, long and String fields from the keys of the same name.
     */
    public static <T> T fromJson(JSONObject json, T record) throws Exception {
        for (Field field : record.getClass().getFields()) {
            // Keys missing from the JSON leave the field at whatever the record already holds,
            // e.g. DownloadInfo's state 1.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == int.class) {
                field.setInt(record, json.getInt(field.getName()));
            } else if (type == long.class) {
                // Fields of any other type are written by save but never read back here.
                field.setLong(record, json.getLong(field.getName()));
            } else if (type == String.class) {
                // A JSON null becomes a null field rather than the string "null".
                field.set(record, json.isNull(field.getName()) ? null : json.getString(field.getName()));
            }
        }
        return record;
    }
}
