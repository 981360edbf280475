/*
 * Forwards each level and stack traces to android.util.Log.
 */
package android.util.secutil;

/** Stand-in for the device framework's secure log: writes to Android's log. */
public final class Log {
    public static int v(String tag, String msg) { return android.util.Log.v(tag, msg); }
    public static int d(String tag, String msg) { return android.util.Log.d(tag, msg); }
    public static int i(String tag, String msg) { return android.util.Log.i(tag, msg); }
    public static int w(String tag, String msg) { return android.util.Log.w(tag, msg); }
    public static int e(String tag, String msg) { return android.util.Log.e(tag, msg); }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
