package ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view: an empty view. No ad is requested or shown.
 */
public class AdView extends View {

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize size) {
  }

  public void setAdUnitId(String unitId) {
  }

  /** Nothing is loaded. */
  public void loadAd(AdRequest request) {
  }

  public void destroy() {
  }

  public void pause() {
  }

  public void resume() {
  }
}
