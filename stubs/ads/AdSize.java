package ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's banner size. With no ad shown, every size is 0 x 0 pixels, so the
 * banner container takes no room.
 */
public class AdSize {

  /** The fixed banner size used in landscape. */
  public static final AdSize BANNER = new AdSize();

  /** The size for a banner as wide as widthDp. */
  public static AdSize forWidth(Context context, int widthDp) {
    return BANNER;
  }

  public int getWidthInPixels(Context context) {
    return 0;
  }

  public int getHeightInPixels(Context context) {
    return 0;
  }
}
