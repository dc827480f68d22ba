/*
 * Sends the update code's log calls to android.util.Log under one tag made of "up/" plus LOG_APP.
 * Each message is prefixed with the caller's tag, file, line and method. The varargs methods take
 * a tag and then a message; further arguments are ignored and missing ones become empty strings.
 * Every level goes through log, which drops nothing while LOGGABLE is true and PRIORITY is
 * VERBOSE; only d also checks Log.isLoggable.
 */
package com.tallalix.updateself.helper;

import android.util.Log;

/**
 * Logging functionality, it only supports APPs with tag of common cases.
 *
 */
public final class Logcat {
	
	/**
	 * Log level: Verbose
	 */
	public static final int VERBOSE = Log.VERBOSE;
	
	/**
	 * Log level: Debug
	 */
	public static final int DEBUG = Log.DEBUG;
	
	/**
	 * Log level: Information
	 */
	public static final int INFO = Log.INFO;
	
	/**
	 * Log level: Warning
	 */
	public static final int WARN = Log.WARN;
	
	/**
	 * Log level: Error
	 */
	public static final int ERROR = Log.ERROR;
	
	/**
	 * Log level: Assert
	 */
	public static final int ASSERT = Log.ASSERT;

    /**
     * Tag of APP
     */
    private static final String APP_TAG = "up";
    /**
     * Loggable or not
     */
    private static final boolean LOGGABLE = true;
    /**
     * Log priority
     */
    private static final int PRIORITY = VERBOSE;

    /**
     * Second half of the output tag, changed process-wide by setAppLog. It is also the tag d
     * passes to Log.isLoggable.
     */
    public static String LOG_APP = "updateSelfsdk";

    public static void setAppLog(String tag)

    {
        LOG_APP = tag;
    }

    /**
     * Send a {@link #VERBOSE} log message.
     *
     * @param args A single or two variables for log output
     */
    public static void v(String... args) {
            String tag = "";
            String msg = "";
            if (args.length > 0) {
                tag = args[0];
            }
            if (args.length > 1) {
                msg = args[1];
            }
            log(VERBOSE, tag, msg, null);
    }

    /**
     * Send a {@link #DEBUG} log message.
     *
     * @param args A single or two variables for log output
     */
    public static void d(String... args) {
        // Log.isLoggable defaults to INFO for a tag, so this is false unless the tag's level is
        // lowered to VERBOSE. Debug calls print nothing by default.
        if (Log.isLoggable(LOG_APP, Log.VERBOSE)) {
            String tag = "";
            String msg = "";
            if (args.length > 0) {
                tag = args[0];
            }
            if (args.length > 1) {
                msg = args[1];
            }
            log(DEBUG, tag, msg, null);
        }
    }

    /**
     * Send a {@link #INFO} log message.
     *
     * @param args A single or two variables for log output
     */
    public static void i(String... args) {
            String tag = "";
            String msg = "";
            if (args.length > 0) {
                tag = args[0];
            }
            if (args.length > 1) {
                msg = args[1];
            }
            log(INFO, tag, msg, null);
    }

    /**
     * Send a {@link #WARN} log message.
     *
     * @param tag A tag for log output
     * @param msg A message for log output
     * @param tr A variable for log output
     */
    public static void w(String tag, String msg, Throwable tr) {
            log(WARN, tag, msg, tr);
    }

    /**
     * Send a {@link #ERROR} log message.
     *
     * @param args A single or two variables for log output
     */
    public static void e(String... args) {
            String tag = "";
            String msg = "";
            if (args.length > 0) {
                tag = args[0];
            }
            if (args.length > 1) {
                msg = args[1];
            }
            log(ERROR, tag, msg, null);
    }

    /**
     * Send a {@link #ERROR} log message.
     *
     * @param tag A tag for log output
     * @param msg A message for log output
     * @param tr A variable for log output
     */
    public static void e(String tag, String msg, Throwable tr) {
            log(ERROR, tag, msg, tr);
    }

    private static void log(final int priority,
                            final String tag,
                            final String msg,
                            final Throwable tr) {

        if (!LOGGABLE) {
            return;
        }

        final String message = mergeTagMsgExp(tag, msg, tr);

        if (priority >= PRIORITY) {
            Log.println(priority, APP_TAG + "/" + LOG_APP, message);
        }

    }

    private static String mergeTagMsgExp(final String tag,
                                         final String msg,
                                         final Throwable tr) {

        // Index 3 is the code that called v, d, i, w or e: frame 0 is this method, 1 is log and 2
        // is the public method. Calling log or this method from anywhere else shifts the reported
        // location.
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        final StringBuilder buff = new StringBuilder().append('[');

        if (tag.length() > 0) {
            buff.append(tag).append(':');
        }
        buff.append(ste[3].getFileName()).append(':')
            .append(ste[3].getLineNumber()).append(':')
            .append(ste[3].getMethodName())
            .append("()").append(']');
        buff.append(' ')
            .append("ooo ").append(msg);

        if (tr != null) {
            // The throwable's full stack trace goes on new lines after the message.
            buff.append('\n').append(Log.getStackTraceString(tr));
        }

        return buff.toString();
    }

    /**
     * Only static members; the private constructor blocks instances.
     */
    private Logcat() {
    }
}
