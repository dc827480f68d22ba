/*
 * Holds the product and version strings sent in query requests, as a process-wide single instance.
 * build must be called before getParameter, and only the first build creates the instance. The
 * constructor fills the fields from the Feature stub values when ENG_DEVICE_STUBBED is set, and
 * otherwise from android.os.Build. VERSION_RELEASE always comes from Build.
 */
package com.tallalix.updateself.download;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tallalix.updateself.custom.Configuration.Feature;

public class RequestParameter {

    private static final String TAG= "RequestParameter";

    /**
     * The null check and assignment in build are not synchronized.
     */
    private static RequestParameter instance = null;

    private static final String NONE = "null";

    public static final class OTAResult {
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_CANCEL = 1;
        public static final int RESULT_ZIPERROR = 2;
        public static final int RESULT_CHECKERROR = 3;
        public static final int RESULT_FAILED = 4;
    }

    /**
     * Later calls do nothing, even with a different context, and the constructor does not use the
     * context.
     */
    public static void build(Context ctx) {
        if (instance == null) {
            instance = new RequestParameter(ctx);
        }
    }

    public static RequestParameter getParameter() {
        if (instance == null) {
            throw new RuntimeException("RequestParameter has not be initialized.");
        }
        return instance;
    }

    public String PRODUCT;
    public String VERSION;
    public String VERSION_RELEASE;
    public String VERSION_DISPLAY;

    private RequestParameter(Context context) {
        product();
        version_display();
        version();
        version_release();
    }

    private void product() {
        if (Feature.ENG_DEVICE_STUBBED) PRODUCT = Feature.ENG_DEFAULT_PRODUCT;
        else PRODUCT = Build.PRODUCT;
    }

    private void version_display() {
        if (Feature.ENG_DEVICE_STUBBED) VERSION_DISPLAY = Feature.ENG_DEFAULT_VERSION_DISPLAY;
        else VERSION_DISPLAY = Build.DISPLAY;
        // Only the display version is validated. If it is empty, the constructor throws, the
        // assignment in build never happens, and instance stays null.
        if (TextUtils.isEmpty(VERSION_DISPLAY)) {
            throw new IllegalArgumentException("ENG_DEFAULT_VERSION_DISPLAY must not be null.");
        }
    }

    private void version() {
        if (Feature.ENG_DEVICE_STUBBED) VERSION = Feature.ENG_DEFAULT_VERSION;
        else VERSION = Build.VERSION.INCREMENTAL;
    }

    private void version_release() {
        // This ignores ENG_DEVICE_STUBBED, so even a stubbed identity reports the real Android
        // release.
        VERSION_RELEASE = Build.VERSION.RELEASE;
    }
}
