package res;

import com.mimeno.utarot.R;

/**
 * Strings. Each field holds the R constant of the resource it names.
 */
public abstract class Strings {

  public static int B = R.string.copy_from_deck;
  public static int Y = R.string.majors_first;
  public static int Z = R.string.minors_first;
  public static int a = R.string.cancel;
  public static int b = R.string.default_card;
  public static int cancel = R.string.cancel;
  public static int cardHelp = R.string.card_help;
  public static int confirm_delete_folder = R.string.confirm_delete_folder;
  public static int confirm_delete_spread = R.string.confirm_delete_spread;
  public static int d = R.string.ok;
  public static int e = R.string.importing_deck;
  public static int f0 = R.string.no_card_images;
  public static int h = R.string.confirm_copy_deck;
  public static int move_to_folder = R.string.move_to_folder;
  public static int new_folder = R.string.new_folder;
  public static int o = R.string.of;
  public static int ok = R.string.ok;
  public static int q = R.string.no_base_deck;
  public static int rename_folder = R.string.rename_folder;
  public static int root_folder = R.string.root_folder;
  public static int u = R.string.choose_base_deck;
  public static int x = R.string.card_order;
  public static int z0 = R.string.no_card;

}
