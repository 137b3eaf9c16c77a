package util;

import android.util.Log;

/**
 * The app's log. debug() lines and the extra checks behind isDebug() are for development only.
 */
public abstract class AppLog {

  private static final String TAG = "utarot";

  /** Set to true to get debug() lines and the checks behind isDebug(). */
  public static boolean debug = false;

  public static void log(String msg) {
    Log.i(TAG, msg);
  }

  public static void debug(String msg) {
    if (debug) Log.d(TAG, msg);
  }

  public static boolean isDebug() {
    return debug;
  }
}
