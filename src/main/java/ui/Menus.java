package ui;

import com.mimeno.utarot.R;

/**
 * Menus. Each field holds the R constant of the resource it names.
 */
public abstract class Menus {

  public static int main = R.menu.main;
  public static int menu_result = R.menu.menu_result;
  public static int notes = R.menu.notes;
  public static int spread = R.menu.spread;

}
