/*
 * Holds drawable ids as public static int fields for other code to read. The first 25 are literal
 * values whose names end in the value's hexadecimal form, e.g. 2131230811 is 0x7f08005b. The last
 * three copy ids from the app's generated R class.
 */
package app.ui;

import com.mimeno.utarot.R;

/**
 * Abstract only stops direct instantiation; every member is static, so no instance is needed to
 * read one.
 */
public abstract class DrawableIds {

  public static int drawable_7f08005b = 2131230811;
  public static int drawable_7f08005f = 2131230815;
  public static int drawable_7f08006f = 2131230831;
  public static int drawable_7f080084 = 2131230852;
  public static int drawable_7f080087 = 2131230855;
  public static int drawable_7f08008d = 2131230861;
  public static int drawable_7f080093 = 2131230867;
  public static int drawable_7f0800a2 = 2131230882;
  public static int drawable_7f0800a3 = 2131230883;
  public static int drawable_7f0800aa = 2131230890;
  public static int drawable_7f0800ab = 2131230891;
  public static int drawable_7f0800b9 = 2131230905;
  public static int drawable_7f0800bd = 2131230909;
  public static int drawable_7f0800be = 2131230910;
  public static int drawable_7f0800c1 = 2131230913;
  public static int drawable_7f0800c2 = 2131230914;
  public static int drawable_7f0800c3 = 2131230915;
  public static int drawable_7f0800c5 = 2131230917;
  public static int drawable_7f0800c7 = 2131230919;
  public static int drawable_7f0800c8 = 2131230920;
  public static int drawable_7f0800c9 = 2131230921;
  public static int drawable_7f0800cc = 2131230924;
  public static int drawable_7f0800d0 = 2131230928;
  public static int drawable_7f0800d1 = 2131230929;
  public static int drawable_7f0800d2 = 2131230930;

  /**
   * These three take whatever R.drawable holds when this class is initialized, while the literals
   * above keep the numbers written here.
   */
  public static int collapseIcon = R.drawable.collapse_icon;
  public static int expandIcon = R.drawable.expand_icon;
  public static int ic_notification = R.drawable.ic_notification;

}
