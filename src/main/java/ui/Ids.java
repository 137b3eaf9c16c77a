package ui;

import com.mimeno.utarot.R;

/**
 * View and menu item ids. Each field holds the R constant of the resource it names.
 */
public abstract class Ids {

  public static int background = R.id.background;
  public static int backgroundView = R.id.background_view;
  public static int board = R.id.board;
  public static int btn_begin = R.id.btn_begin;
  public static int btn_cards_done = R.id.btn_cards_done;
  public static int btn_deal = R.id.btn_deal;
  public static int btn_done = R.id.btn_done;
  public static int btn_more = R.id.btn_more;
  public static int btn_ok = R.id.btn_ok;
  public static int btn_result = R.id.btn_result;
  public static int card_image = R.id.card_image;
  public static int card_info = R.id.card_info;
  public static int chooseDeckButton = R.id.choose_deck_button;
  public static int cornerIcon = R.id.corner_icon;
  public static int deckHint = R.id.deck_hint;
  public static int deck_strip = R.id.deck_strip;
  public static int delete_button = R.id.delete_button;
  public static int desc_panel = R.id.desc_panel;
  public static int dlg_title = R.id.dlg_title;
  public static int edit_desc = R.id.edit_desc;
  public static int edit_name = R.id.edit_name;
  public static int empty_text = R.id.empty_text;
  public static int header = R.id.header;
  public static int item_container = R.id.item_container;
  public static int label = R.id.label;
  public static int list_results = R.id.list_results;
  public static int list_saved = R.id.list_saved;
  public static int menuSave = R.id.menu_save;
  public static int menuSettings = R.id.menu_settings;
  public static int menuWebsite = R.id.menu_website;
  public static int menu_add_card = R.id.menu_add_card;
  public static int menu_comment = R.id.menu_comment;
  public static int menu_deck_strip = R.id.menu_deck_strip;
  public static int menu_decks = R.id.menu_decks;
  public static int menu_email = R.id.menu_email;
  public static int menu_flip = R.id.menu_flip;
  public static int menu_grid = R.id.menu_grid;
  public static int menu_help = R.id.menu_help;
  public static int menu_info = R.id.menu_info;
  public static int menu_move = R.id.menu_move;
  public static int menu_rotate = R.id.menu_rotate;
  public static int menu_save = R.id.menu_save;
  public static int menu_save_template = R.id.menu_save_template;
  public static int menu_set_cards = R.id.menu_set_cards;
  public static int menu_share = R.id.menu_share;
  public static int menu_significator = R.id.menu_significator;
  public static int menu_theme = R.id.menu_theme;
  public static int noteEditor = R.id.note_editor;
  public static int noteImage = R.id.note_image;
  public static int noteText = R.id.note_text;
  public static int padContainer = R.id.pad_container;
  public static int position_text = R.id.position_text;
  public static int position_title = R.id.position_title;
  public static int savedButton = R.id.saved_button;
  public static int shuffle_hint = R.id.shuffle_hint;
  public static int slotContainer = R.id.slot_container;
  public static int snap_grid = R.id.snap_grid;
  public static int spread_comment = R.id.spread_comment;
  public static int spread_name = R.id.spread_name;
  public static int spreadsButton = R.id.spreads_button;
  public static int subtitle = R.id.subtitle;
  public static int theme_grid = R.id.theme_grid;
  public static int theme_image = R.id.theme_image;
  public static int theme_layer = R.id.theme_layer;
  public static int theme_lock = R.id.theme_lock;
  public static int theme_user = R.id.theme_user;
  public static int thumb = R.id.thumb;
  public static int txt_date = R.id.txt_date;
  public static int txt_desc = R.id.txt_desc;
  public static int txt_title = R.id.txt_title;
  public static int vipActive = R.id.vip_active;
  public static int vipPromo = R.id.vip_promo;

}
