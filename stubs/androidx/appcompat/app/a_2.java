package androidx.appcompat.app;

import android.app.ActionBar;

/**
 * Stand-in for the support-library action bar: wraps the platform ActionBar. Only the members the
 * app calls are here.
 */
public class a_2 {
  private final ActionBar bar;

  a_2(ActionBar bar) {
    this.bar = bar;
  }

  public void t(int titleId) {
    bar.setTitle(titleId);
  }

  public void u(CharSequence title) {
    bar.setTitle(title);
  }

  public void r(boolean homeAsUp) {
    bar.setDisplayHomeAsUpEnabled(homeAsUp);
  }
}
