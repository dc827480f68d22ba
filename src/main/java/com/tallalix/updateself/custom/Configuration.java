/*
 * Holds fixed switches and tuning values grouped by concern. Feature stubs the device identity
 * that RequestParameter puts in query requests. Log sets logging. Query, Download and Install hold
 * intervals in milliseconds and fractional thresholds.
 */
package com.tallalix.updateself.custom;

/**
 * @brief Custom configuration
 */
public class Configuration {

    public static final class Feature {
        // switch on the stubbed engineering osVer/ism/project
        public static final boolean ENG_DEVICE_STUBBED = true;
        public static final String ENG_DEFAULT_IMSI = "0000";
        public static final String ENG_DEFAULT_IMEI = "0000";
        public static final String ENG_DEFAULT_PRODUCT = "tallalix_X5_zh_tallalix6";
        public static final String ENG_DEFAULT_VERSION = "tallalix6.0.V1.06";
        public static final String ENG_DEFAULT_VERSION_DISPLAY = "tallalix6.0.V1.06";

        // switch off multi storage
        public static final boolean ENG_STORAGE_SINGLE = true;

        // use the application icon in notifications
        public static final boolean ENG_NOTIFICATION_APPICON = true;

        // scanner selection
        public static final String CONFIG_LOCALSCANNER = "r";

    }

    public static final class Log {
        public static final boolean LOG_LOGGABLE = true;
        public static final int LOG_PRIORITY = android.util.Log.VERBOSE;
    }

    public static final class Query {
        /**
         * This is evaluated in int arithmetic and then widened to long. One day is 1000*60*60*24 =
         * 86,400,000 ms, which fits in an int. A product above about 24.8 days would overflow
         * before widening unless one factor is written as a long.
         */
        public static final long QUERY_TIMING_INTERVAL = 1000 * 60 * 60 * 24;
        /**
         * 1000*60*60*8 = 28,800,000 ms, which is eight hours.
         */
        public static final long QUERY_SYSEVENT_INTERVAL = 1000 * 60 * 60 * 8;
        /**
         * 1000*60*5 = 300,000 ms, which is five minutes.
         */
        public static final long QUERY_ELAPSED_INTERVAL = 1000 * 60 * 5;
        public static final long QUERY_DELAY_INTERVAL = 1000 * 5;

        public static final boolean QUERY_TIME_VERIFY_ENABLE = true;
    }

    public static final class Download {
        public static final boolean DOWNLOAD_PROGRESS_DETAIL_LOG = false;
        /**
         * 1000*60*60 = 3,600,000 ms, which is one hour.
         */
        public static final long DOWNLOAD_ELAPSED_INTERVAL = 1000 * 60 * 60;
        /**
         * This is a fraction rather than a percentage, so 0.2f is one fifth.
         */
        public static final float DOWNLOAD_AUTO_POWER_THRESHOLD = 0.2f;
    }

    public static final class Install {
        /**
         * 1000*60*60*6 = 21,600,000 ms, which is six hours.
         */
        public static final long REMIND_INSTALL_INTERVAL = 1000 * 60 * 60 * 6;
        public static final float INSTALL_POWER_THRESHOLD = 0.3f;
    }
}
