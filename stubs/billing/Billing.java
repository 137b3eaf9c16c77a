package billing;

import android.app.Activity;

/**
 * Stand-in for the store's billing client. There is no store in this build: the user is unpaid,
 * and a purchase never completes. Only a test's own call to setVip changes the answer.
 */
public class Billing {

  private boolean vip;

  /** Re-read the purchases: there are none. */
  public void resume() {
  }

  /** Start a purchase: there is no store, so nothing happens. */
  public void purchase(Activity activity) {
  }

  public boolean isVip() {
    return vip;
  }

  /** For tests only. */
  public void setVip(boolean vip) {
    this.vip = vip;
  }
}
