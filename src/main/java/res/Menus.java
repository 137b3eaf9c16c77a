package res;

import com.mimeno.utarot.R;

/**
 * Menus. Each field holds the R constant of the resource it names.
 */
public abstract class Menus {

  public static int cardMenu = R.menu.card_menu;
  public static int folder_context = R.menu.folder_context;
  public static int spread_context = R.menu.spread_context;
  public static int spreads_options = R.menu.spreads_options;

}
