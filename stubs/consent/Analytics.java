package consent;

import android.app.Activity;

import h3.d_2;
import h3.e_2;

/**
 * Stand-in for the consent SDK's consent information. Consent is not required in this build: an
 * update succeeds at once, ads may be requested, and no form is available.
 */
public class Analytics {

  /** Consent states as getConsentStatus() returns them. */
  public static class ConsentStatus {
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
  }

  /** Request an update of the consent information. */
  public void b(Activity activity, d_2 params, Runnable onSuccess, e_2.Listener onFailure) {
    onSuccess.run();
  }

  /** Whether ads may be requested. */
  public boolean d() {
    return true;
  }

  /** Whether a consent form is available. */
  public boolean a() {
    return false;
  }

  public int getConsentStatus() {
    return ConsentStatus.NOT_REQUIRED;
  }
}
