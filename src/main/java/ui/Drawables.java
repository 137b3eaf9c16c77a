package ui;

import com.mimeno.utarot.R;

/**
 * Drawables. Each field holds the R constant of the resource it names.
 */
public abstract class Drawables {

  public static int background = R.drawable.background;
  public static int ic_save = R.drawable.ic_save;
  public static int ic_saved = R.drawable.ic_saved;
  public static int result_hint = R.drawable.result_hint;
  public static int theme_layers = R.drawable.theme_layers;
  public static int theme_plain = R.drawable.theme_plain;
  public static int theme_texture1 = R.drawable.theme_texture1;
  public static int theme_texture2 = R.drawable.theme_texture2;
  public static int theme_texture3 = R.drawable.theme_texture3;
  public static int theme_texture4 = R.drawable.theme_texture4;
  public static int theme_texture5 = R.drawable.theme_texture5;
  public static int theme_texture6 = R.drawable.theme_texture6;
  public static int theme_texture7 = R.drawable.theme_texture7;
  public static int theme_texture8 = R.drawable.theme_texture8;
  public static int theme_texture9 = R.drawable.theme_texture9;
  public static int theme_texture10 = R.drawable.theme_texture10;

}
