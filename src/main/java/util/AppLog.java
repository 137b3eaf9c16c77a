package util;

import android.util.Log;

/**
 * The app's log. The extra checks behind isDebug() are for development only.
 */
public abstract class AppLog {

  private static final String TAG = "utarot";

  /** Set to true to get the checks behind isDebug(). */
  public static boolean debug = false;

  public static void log(String msg) {
    Log.i(TAG, msg);
  }

  public static boolean isDebug() {
    return debug;
  }
}
