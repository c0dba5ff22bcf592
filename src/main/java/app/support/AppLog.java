package app.support;

import android.util.Log;

/**
 * App logger over android.util.Log. A null message (as e.getMessage() often is) is logged as
 * "null", because Log rejects a null message.
 */
public class AppLog {

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warnOnly(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
