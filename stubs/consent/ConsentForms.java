package consent;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the consent SDK's entry point. Consent is not required in this build: there is no
 * form to load, and the privacy options form closes at once without an error.
 */
public class ConsentForms {

  /** Load the consent form: there is none, so the error listener is told. */
  public static void loadConsentForm(Context context, ConsentForm.OnLoadedListener onLoaded,
      FormError.Listener onError) {
    onError.on(new FormError(0, "no consent form"));
  }

  public static void showPrivacyOptionsForm(Activity activity, FormError.Listener onDismissed) {
    onDismissed.on(null);
  }
}
