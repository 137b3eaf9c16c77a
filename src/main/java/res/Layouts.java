package res;

import com.mimeno.utarot.R;

/**
 * Layouts. Each field holds the R constant of the resource it names.
 */
public abstract class Layouts {

  public static int activityCard = R.layout.activity_card;
  public static int activity_spreads = R.layout.activity_spreads;
  public static int cardSwitcher = R.layout.card_switcher;
  public static int deckListItem = R.layout.deck_list_item;
  public static int dialog_folder_name = R.layout.dialog_folder_name;
  public static int spread_item = R.layout.spread_item;
  public static int deck_editor = R.layout.deck_editor;
  public static int widget_card = R.layout.widget_card;

}
