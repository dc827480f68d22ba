/*
 * Runs the two network exchanges of the update flow. queryUpdate blocks the caller, unpacks the
 * server reply into a NewUpdateInfo, stores it through Util and compares its version with the
 * installed one. downloadUpdate starts a thread that resumes or restarts the APK download into
 * DownloadInfo's partial file and saves the byte count as it goes. That thread reports progress to
 * the IProgressObserver, and to the notification for type 1 downloads. It then checks the MD5 and
 * hands the result code to the observer.
 */
package com.tallalix.updateself.download;

import android.content.Context;

import com.tallalix.updateself.helper.HttpUtils;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.update.IProgressObserver;
import com.tallalix.updateself.update.UpdateManager;
import com.tallalix.updateself.update.UpdateMonitor;
import com.tallalix.updateself.util.CloseUtils;
import com.tallalix.updateself.util.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Talks to the update server: the query for a new version and the APK download.
 */
public class HttpManager {

    /**
     * The update info that the server answers, stored by Util.saveNewInfo.
     */
    public static class NewUpdateInfo {
        /**
         * Filled by Util.fromJson from the reply keys of the same names; only int, long and String
         * fields are read.
         */
        public int policy;
        public int updateFrequency;
        public int verCode;
        public String md5;
        public String fileUrl;
        public String dContent;
        public long totelsize;
    }

    private final Context mContext;
    private final String mTag;
    private final IProgressObserver mObserver;

    public HttpManager(Context context, String tag, IProgressObserver observer) {
        mContext = context;
        mTag = tag;
        mObserver = observer;
        // RequestParameter.build runs on every construction, before any request is made.
        RequestParameter.build(context);
    }

    /**
     * Asks the server for the newest version and stores its answer. Runs synchronously.
     */
    public int queryUpdate() {
        HttpURLConnection connection = null;
        try {
            connection = HttpUtils.requestQuery(mContext, mTag);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return UpdateManager.QueryRes.HTTP_ERROR;
            }
            byte[] reply = PacketPolicies.dencrypt(readAll(connection.getInputStream()));
            int length = reply.length;
            // Trailing zero bytes are dropped before decoding, e.g. a 20-byte reply ending in
            // three zeros is read as 17 bytes.
            while (length > 0 && reply[length - 1] == 0) {
                length--;
            }
            String body = PacketPolicies.unpack(PacketPolicies.MSG_CODE_QUERY,
                    new String(Arrays.copyOf(reply, length), "utf-8"));
            NewUpdateInfo info = Util.fromJson(new JSONObject(body), new NewUpdateInfo());
            Util.saveNewInfo(mContext, info);
            // The reply is stored even when it is not newer; only the return code reflects the
            // comparison.
            return info.verCode > Utils.getAppVersionCode(mContext)
                    ? UpdateManager.QueryRes.FOUND_NEW : UpdateManager.QueryRes.NO_NEW;
        } catch (Exception e) {
            Logcat.e(mTag, "queryUpdate err:" + e);
            return UpdateManager.QueryRes.HTTP_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads on its own thread and reports progress and the UpdateManager.DownloadRes result
     * to the observer.
     */
    public void downloadUpdate(final DownloadInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int res = download(info);
                Logcat.d(mTag, "download finished " + res);
                try {
                    // Observer errors are logged and swallowed; the thread ends after this call
                    // either way.
                    mObserver.finished(res);
                } catch (Exception e) {
                    Logcat.e(mTag, "finished err:" + e);
                }
            }
        }).start();
    }

    private int download(DownloadInfo info) {
        File file = info.getDownloadFile(mContext);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return UpdateManager.DownloadRes.SDCARD_LOST;
        }
        // Length of any partial file left by an earlier attempt; it is the resume offset sent in
        // the request.
        long done = file.length();
        // Only the missing bytes must fit, e.g. 10 MB total with 4 MB already on disk needs 6 MB
        // free.
        if (dir.getUsableSpace() < info.totalSize - done) {
            return UpdateManager.DownloadRes.NO_ENOUGH_SPACE;
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            int code;
            try {
                connection = HttpUtils.requestDownload(mContext, info.url, (int) done, mTag);
                code = connection.getResponseCode();
            } catch (SocketTimeoutException e) {
                // Timeouts are rethrown to the outer handler, which records the time and returns
                // HTTP_ERROR_TIMEOUT. Other connect errors return CONNECT_ERROR.
                throw e;
            } catch (IOException e) {
                Logcat.e(mTag, "download connect err:" + e);
                return UpdateManager.DownloadRes.CONNECT_ERROR;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // A full 200 reply restarts from zero, and with done at 0 the file below is opened
                // to overwrite rather than append. Only 206 continues the partial file.
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return UpdateManager.DownloadRes.HTTP_ERROR;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file, done > 0);
            byte[] buffer = new byte[8192];
            int read;
            // -1 makes the first chunk always report, since no percent equals it.
            long reported = -1;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Saved and reported at each whole percent, and at the end.
                long percent = info.totalSize > 0 ? done * 100 / info.totalSize : 0;
                if (percent != reported || done == info.totalSize) {
                    reported = percent;
                    Util.saveDownloadSize(mContext, done);
                    reportProgress(info, done);
                }
            }
            // Closed before the final save and before the MD5 check reads the file back.
            out.close();
            Util.saveDownloadSize(mContext, done);
            if (done < info.totalSize) { // broken off: the partial file stays for a resume with Range
                return UpdateManager.DownloadRes.HTTP_ERROR;
            }
        } catch (SocketTimeoutException e) {
            Util.saveTimeout(mContext);
            return UpdateManager.DownloadRes.HTTP_ERROR_TIMEOUT;
        } catch (Exception e) {
            Logcat.e(mTag, "download err:" + e);
            return UpdateManager.DownloadRes.HTTP_ERROR;
        } finally {
            CloseUtils.closeQuietly(in);
            CloseUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Checked after the finally has closed the streams. A mismatch deletes the file and resets
        // the saved size, so the next attempt starts from zero.
        if (!Util.getFileMd5(file.getAbsolutePath()).equals(info.md5)) {
            Logcat.e(mTag, "download md5 wrong, file dropped");
            file.delete();
            Util.saveDownloadSize(mContext, 0);
            return UpdateManager.DownloadRes.DOWNLOAD_FAILED;
        }
        return UpdateManager.DownloadRes.DOWNLOAD_COMPLETE;
    }

    private void reportProgress(DownloadInfo info, long done) {
        try {
            // Both values are cut to int for the observer and the notification.
            mObserver.update((int) done, (int) info.totalSize);
        } catch (Exception e) {
            Logcat.e(mTag, "update err:" + e);
        }
        if (info.type == 1) {
            UpdateMonitor.getInstance(mContext).getNotificationHelper()
                    .notifyUpdate((int) done, (int) info.totalSize);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } finally {
            // The stream is closed even when reading fails.
            CloseUtils.closeQuietly(in);
        }
    }
}
