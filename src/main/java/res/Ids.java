package res;

import com.mimeno.utarot.R;

/**
 * View and menu item ids. Each field holds the R constant of the resource it names.
 */
public abstract class Ids {

  public static int edit_deck_name = R.id.edit_deck_name;
  public static int edit_deck_info = R.id.edit_deck_info;
  public static int cb_frame = R.id.cb_frame;
  public static int cb_card_info = R.id.cb_card_info;
  public static int cb_meanings = R.id.cb_meanings;
  public static int cb_subtitle = R.id.cb_subtitle;
  public static int cb_other_notes = R.id.cb_other_notes;
  public static int cb_share_notes = R.id.cb_share_notes;
  public static int btn_base_deck = R.id.btn_base_deck;
  public static int btn_copy_deck = R.id.btn_copy_deck;
  public static int field_container = R.id.field_container;
  public static int action_move_deck_up = R.id.action_move_deck_up;
  public static int action_move_deck_down = R.id.action_move_deck_down;
  public static int action_move_deck_first = R.id.action_move_deck_first;
  public static int action_move_deck_last = R.id.action_move_deck_last;
  public static int action_add_folder = R.id.action_add_folder;
  public static int action_decks = R.id.menu_decks;
  public static int cardPrev = R.id.card_prev;
  public static int cardCurrent = R.id.card_current;
  public static int cardNext = R.id.card_next;
  public static int ctx_edit = R.id.ctx_edit;
  public static int ctx_delete = R.id.ctx_delete;
  public static int ctx_move = R.id.ctx_move;
  public static int ctx_move_up = R.id.ctx_move_up;
  public static int ctx_move_down = R.id.ctx_move_down;
  public static int ctx_move_top = R.id.ctx_move_top;
  public static int ctx_move_bottom = R.id.ctx_move_bottom;
  public static int ctx_rename = R.id.ctx_rename;
  public static int deckList = R.id.deck_strip;
  public static int deckThumb = R.id.deck_thumb;
  public static int dialog_title = R.id.dialog_title;
  public static int empty_view = R.id.empty_view;
  public static int infoLayout = R.id.info_layout;
  public static int menuHelp = R.id.menu_help;
  public static int menuPrev = R.id.menu_prev;
  public static int menuNext = R.id.menu_next;
  public static int menuComment = R.id.menu_comment;
  public static int menuDecks = R.id.menu_decks;
  public static int menu_button = R.id.menu_button;
  public static int name_edit = R.id.name_edit;
  public static int scrollView = R.id.scroll_view;
  public static int spread_button = R.id.spread_button;
  public static int spread_image = R.id.spread_image;
  public static int spreads_list = R.id.spreads_list;
  public static int viewSwitcher = R.id.view_switcher;
  public static int widget_image = R.id.widget_image;

}
