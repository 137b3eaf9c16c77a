package n1;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view: an empty view. No ad is requested or shown.
 */
public class h_2 extends View {

  public h_2(Context context) {
    super(context);
  }

  public void setAdSize(g_2 size) {
  }

  public void setAdUnitId(String unitId) {
  }

  /** Load a request: nothing is loaded. */
  public void b(f_2 request) {
  }

  /** Destroy. */
  public void a() {
  }

  /** Pause. */
  public void c() {
  }

  /** Resume. */
  public void d() {
  }
}
