/*
 * Holds six literal integer ids and one copied from R.array; the fields are not final, so any code
 * may reassign them.
 */
package app.ui;

import com.mimeno.utarot.R;

public abstract class LayoutIds {

  public static int layout_7f030004 = 2130903044;
  public static int layout_7f030007 = 2130903047;
  public static int layout_7f030008 = 2130903048;
  public static int layout_7f030009 = 2130903049;
  public static int layout_7f03000a = 2130903050;
  public static int layout_7f03000d = 2130903053;

  public static int bk_modes = R.array.bk_modes;

}
