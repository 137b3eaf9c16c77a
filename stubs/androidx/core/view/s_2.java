package androidx.core.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support-library menu item helpers under the names the app uses; each hands on
 * to the platform MenuItem.
 */
public class s_2 {

  /** Expand/collapse listener of an action view. */
  public interface c_2 extends MenuItem.OnActionExpandListener {
  }

  public static View b(MenuItem item) {
    return item.getActionView();
  }

  public static boolean a(MenuItem item) {
    return item.collapseActionView();
  }

  public static void i(MenuItem item, c_2 listener) {
    item.setOnActionExpandListener(listener);
  }
}
