package consent;

import android.app.Activity;

/**
 * Stand-in for the consent SDK's consent information. Consent is not required in this build: an
 * update succeeds at once, ads may be requested, and no form is available.
 */
public class ConsentInformation {

  /** Consent states as getConsentStatus() returns them. */
  public static class ConsentStatus {
    public static final int NOT_REQUIRED = 1;
    public static final int REQUIRED = 2;
  }

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
      Runnable onSuccess, FormError.Listener onFailure) {
    onSuccess.run();
  }

  public boolean canRequestAds() {
    return true;
  }

  public boolean isConsentFormAvailable() {
    return false;
  }

  public int getConsentStatus() {
    return ConsentStatus.NOT_REQUIRED;
  }
}
