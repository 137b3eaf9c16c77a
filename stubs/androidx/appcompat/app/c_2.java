package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for the support-library activity base class, which no served library has under this
 * name. It hands on to the platform Activity; only the members the app calls are here.
 */
public class c_2 extends Activity {

  /** The action bar, or null when the theme has none. */
  public a_2 N() {
    android.app.ActionBar bar = getActionBar();
    return bar == null ? null : new a_2(bar);
  }
}
