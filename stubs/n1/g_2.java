package n1;

import android.content.Context;

/**
 * Stand-in for the ads SDK's banner size. With no ad shown, every size is 0 x 0 pixels, so the
 * banner container takes no room.
 */
public class g_2 {

  /** The fixed banner size used in landscape. */
  public static final g_2 o = new g_2();

  /** The size for a banner as wide as widthDp. */
  public static g_2 a(Context context, int widthDp) {
    return o;
  }

  /** Width in pixels. */
  public int e(Context context) {
    return 0;
  }

  /** Height in pixels. */
  public int c(Context context) {
    return 0;
  }
}
