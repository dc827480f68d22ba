/*
 * Thin wrappers that open HTTP connections through the shared RequestBuilder, each tagged with a
 * caller name passed to execute. One sends the update query to the URL from Custom; the other
 * downloads a URL from a given start position. OtaResult holds the integer result codes 0 to 4.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.util.Log;

import com.tallalix.updateself.custom.Custom;
import com.tallalix.updateself.download.RequestBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Http请求帮助类
 */
public class HttpUtils {

    public static HttpURLConnection requestQuery(Context context, String caller)

            throws IOException {
        RequestBuilder builder = RequestBuilder.getInstance(context);
        return builder.requestQuery(Custom.getUpdateQueryUrl(context)).execute(caller);
    }

    public static HttpURLConnection requestDownload(Context context, String url, int startPosition, String caller)

            throws IOException {
        RequestBuilder builder = RequestBuilder.getInstance(context);
        Log.e("updateSelf","requestDownload builder = " + builder);
        // startPosition is handed to the builder unchanged, along with the URL.
        return builder.requestDownload(url, startPosition).execute(caller);
    }

    public static class OtaResult {

        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_ZIPERROR = 2;
        public static final int RESULT_CHECKERROR = 3;
        public static final int RESULT_FAILED = 4;
    }
}
