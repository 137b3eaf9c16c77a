package ui;

import com.mimeno.utarot.R;

/**
 * Layouts. Each field holds the R constant of the resource it names.
 */
public abstract class Layouts {

  public static int activity_result = R.layout.activity_result;
  public static int activity_saved = R.layout.activity_saved;
  public static int activity_spread = R.layout.activity_spread;
  public static int dialog_edit_position = R.layout.dialog_edit_position;
  public static int dialog_themes = R.layout.dialog_themes;
  public static int item_result = R.layout.item_result;
  public static int item_saved = R.layout.item_saved;
  public static int item_theme = R.layout.item_theme;
  public static int main = R.layout.main;
  public static int notes = R.layout.notes;

}
