package consent;

import android.app.Activity;

/**
 * Stand-in for the consent SDK's consent form. Consent is not required in this build, so showing
 * it closes at once without an error.
 */
public class ConsentForm {

  /** Called with a loaded form. */
  public interface OnLoadedListener {
    void onLoaded(ConsentForm form);
  }

  /** Show the form; the listener hears when it is closed. */
  public void show(Activity activity, FormError.Listener onDismissed) {
    onDismissed.on(null);
  }
}
