package h3;

import android.app.Activity;

/**
 * Stand-in for the consent SDK's consent form. Consent is not required in this build, so showing
 * it closes at once without an error.
 */
public class b_2 {

  /** Called with a loaded form. */
  public interface Listener {
    void on(b_2 form);
  }

  /** Show the form; the listener hears when it is closed. */
  public void a(Activity activity, e_2.Listener onDismissed) {
    onDismissed.on(null);
  }
}
