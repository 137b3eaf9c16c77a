package h3;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the consent SDK's entry point. Consent is not required in this build: there is no
 * form to load, and the privacy options form closes at once without an error.
 */
public class f_2 {

  /** Load the consent form: there is none, so the error listener is told. */
  public static void b(Context context, b_2.Listener onLoaded, e_2.Listener onError) {
    onError.on(new e_2(0, "no consent form"));
  }

  /** Show the privacy options form. */
  public static void c(Activity activity, e_2.Listener onDismissed) {
    onDismissed.on(null);
  }
}
