package ui;

import com.mimeno.utarot.R;

/**
 * Strings. Each field holds the R constant of the resource it names.
 */
public abstract class Strings {

  public static int add_card_question = R.string.add_card_question;
  public static int backupHint = R.string.backup_hint;
  public static int cancel = R.string.cancel;
  public static int choose_card = R.string.choose_card;
  public static int confirm_delete = R.string.confirm_delete;
  public static int deckFirst = R.string.deck_first;
  public static int deck_not_found = R.string.deck_not_found;
  public static int delete = R.string.delete;
  public static int help_choose = R.string.help_choose;
  public static int help_edit = R.string.help_edit;
  public static int help_enter_cards = R.string.help_enter_cards;
  public static int help_results = R.string.help_results;
  public static int help_spread = R.string.help_spread;
  public static int hint_enter_cards = R.string.hint_enter_cards;
  public static int hint_info_mode = R.string.hint_info_mode;
  public static int import_error = R.string.import_error;
  public static int no_more_cards = R.string.no_more_cards;
  public static int ok = R.string.ok;
  public static int pickWidgetMessage = R.string.pick_widget_message;
  public static int position = R.string.position;
  public static int random_card = R.string.random_card;
  public static int save = R.string.save;
  public static int save_template_question = R.string.save_template_question;
  public static int significator = R.string.significator;

}
