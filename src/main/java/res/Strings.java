package res;

import com.mimeno.utarot.R;

/**
 * Strings. Each field holds the R constant of the resource it names.
 */
public abstract class Strings {

  public static int cancel = R.string.cancel;
  public static int cardHelp = R.string.card_help;
  public static int card_order = R.string.card_order;
  public static int choose_base_deck = R.string.choose_base_deck;
  public static int confirm_copy_deck = R.string.confirm_copy_deck;
  public static int confirm_delete_folder = R.string.confirm_delete_folder;
  public static int confirm_delete_spread = R.string.confirm_delete_spread;
  public static int copy_from_deck = R.string.copy_from_deck;
  public static int default_card = R.string.default_card;
  public static int importing_deck = R.string.importing_deck;
  public static int majors_first = R.string.majors_first;
  public static int minors_first = R.string.minors_first;
  public static int move_to_folder = R.string.move_to_folder;
  public static int new_folder = R.string.new_folder;
  public static int no_base_deck = R.string.no_base_deck;
  public static int no_card = R.string.no_card;
  public static int no_card_images = R.string.no_card_images;
  public static int of = R.string.of;
  public static int ok = R.string.ok;
  public static int rename_folder = R.string.rename_folder;
  public static int root_folder = R.string.root_folder;

}
