/*
 * Robolectric tests that walk through the reading flows: the spreads list with folders, a dealt
 * reading, cards entered by hand, the template editor, results, saved readings, and share and
 * import. setUp installs the first test deck before every test, and the @After hook waits for
 * image loads. The static helpers drive the UI and idle the main looper after each action so
 * posted work runs. dialog(), title(), message() and edit() all act on the latest AlertDialog, so
 * each must run while the intended dialog is the newest one. The tests share app-wide state
 * through UApp.instance: currentSpread, billing, preferences, spreadManager and deckStore.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;
import static com.mimeno.utarot.DailyCardTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.mimeno.utarot.SpreadActivity.CardState;
import com.mimeno.utarot.SpreadActivity.SpreadState;
import com.mimeno.utarot.views.HorizontalListView;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

  @After
  public void finishImageLoads() throws Exception {
    TestDecks.finishImageLoads();
  }

  /**
   * PPF is a three-position spread: with a significator it holds 4 cards, and with a significator
   * plus an extra card it holds 5. OWN opens the template editor for a new own spread.
   */
  static final int CELTIC = 1, PPF = 2, OWN = 3; // combined indexes of the built-in spreads
  Deck deck;

  @Before
  public void setUp() {
    // Kept so the results and share tests can look up card names in the deck the readings were
    // dealt from.
    deck = TestDecks.installFirst();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void touch(View v, int action, float dx, float dy) {
    // The event is built around the view's centre, offset by dx and dy, in the view's own
    // coordinates, because it is dispatched to the view itself. Its down and event times are both
    // 0.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f + dx, v.getHeight() / 2f + dy, 0));
  }

  static void tap(View v) {
    touch(v, MotionEvent.ACTION_DOWN, 0, 0);
    touch(v, MotionEvent.ACTION_UP, 0, 0);
  }

  /**
   * DOWN at the centre, then MOVE and UP at the offset, so the view sees one gesture that moves by
   * (dx, dy).
   */
  static void drag(View v, float dx, float dy) {
    touch(v, MotionEvent.ACTION_DOWN, 0, 0);
    touch(v, MotionEvent.ACTION_MOVE, dx, dy);
    touch(v, MotionEvent.ACTION_UP, dx, dy);
  }

  static ActivityController<SpreadActivity> reading(Intent i) {
    // The finally block idles after setup() returns, so posted layout and loading work runs before
    // the caller looks at the activity, and the controller is still returned.
    try { return Robolectric.buildActivity(SpreadActivity.class, i).setup(); } finally { idle(); }
  }

  static ActivityController<SpreadActivity> reading(int index) {
    // The extra carries a combined spread index such as CELTIC, PPF or OWN.
    return reading(new Intent(UApp.instance, SpreadActivity.class).putExtra("com.mimeno.utarot.spread", index));
  }

  static void menu(Activity a, int id) {
    shadowOf(a).clickMenuItem(id);
    idle();
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void ok(AlertDialog d) {
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  static void edit(int id, String text) {
    ((EditText) dialog().findViewById(id)).setText(text);
  }

  static String title() {
    return shadowOf(dialog()).getTitle().toString();
  }

  /** The class name of the next screen started, and its intent for further checks. */
  static Intent started(Activity a, Class<?> screen) {
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(screen.getName(), i.getComponent().getClassName());
    return i;
  }

  static void result(ActivityController<?> c, Intent request, Intent data) {
    // The pause and resume wrap the delivery the way the lifecycle does when another screen
    // returns. The result code is always RESULT_OK.
    c.pause();
    shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, data);
    c.resume();
    idle();
  }

  static String message() {
    return shadowOf(dialog()).getMessage().toString();
  }

  /** Begin, a touch on the table to stop shuffling, (a random significator,) one card tapped, Deal for the rest. */
  static void deal(final SpreadActivity a, boolean significator) throws Exception {
    // Begin starts shuffling and a DOWN on the board stops it; the state reaches PLAYERCHOOSE with
    // all 78 cards in flight.
    a.findViewById(R.id.btn_begin).performClick();
    touch(a.board, MotionEvent.ACTION_DOWN, 0, 0);
    waitFor(() -> a.state == SpreadState.PLAYERCHOOSE);
    assertEquals(78, a.flyingCards.size());
    if (significator) {
      assertEquals(a.getString(R.string.help_choose), helpText(a));
      // In the significator dialog, item 1 is the random choice; item 0, used in the share test,
      // picks from the deck.
      menu(a, R.id.menu_significator);
      shadowOf(dialog()).clickOnItem(1);
      idle();
    }
    // The count is taken after the significator step, because that step may already have placed a
    // card.
    final int before = a.spreadCards.size();
    tap(a.flyingCards.get(0).view);
    waitFor(() -> a.spreadCards.size() == before + 1);
    // Deal places the remaining positions, and RESULT is reached only after every flying and
    // landing view is gone.
    a.findViewById(R.id.btn_deal).performClick();
    waitFor(() -> a.state == SpreadState.RESULT);
    assertTrue(a.flyingCards.isEmpty() && a.landingViews.isEmpty());
    // the table draws only the placed cards: no flying card is left drawn on its way out
    java.lang.reflect.Field leaving = ViewGroup.class.getDeclaredField("mDisappearingChildren");
    leaving.setAccessible(true);
    assertTrue(leaving.get(a.board) == null || ((java.util.List<?>) leaving.get(a.board)).isEmpty());
  }

  // ---- 1. spreads list

  @Test
  public void spreadsListOpensSpreadsAndKeepsFolders() {
    // A copy of the spread with id 4 is stored as an own template before the list opens. The list
    // then holds 5 rows, and after this template is deleted it holds 4.
    SpreadTemplate mine = UApp.instance.spreadManager.findSpreadById(4).copy(true);
    mine.title = "Mine";
    mine.store(null);
    SpreadsActivity a = Robolectric.buildActivity(SpreadsActivity.class).setup().get();
    ListView list = a.findViewById(R.id.spreads_list);
    assertEquals(5, list.getAdapter().getCount());
    // a built-in spread opens the reading
    row(list, 1).findViewById(R.id.spread_button).performClick();
    // A built-in row sends its own index, here 1, in the spread extra.
    assertEquals(1, started(a, SpreadActivity.class).getIntExtra("com.mimeno.utarot.spread", -1));

    // the user's own template asks a user who is not VIP to become one
    row(list, 4).findViewById(R.id.spread_button).performClick();
    // No screen starts; the VIP dialog shows instead.
    assertNull(shadowOf(a).getNextStartedActivity());
    assertEquals(a.getString(R.string.get_vip), title());

    // add a folder
    menu(a, R.id.action_add_folder);
    edit(R.id.name_edit, "Love");
    ok(dialog());
    // The new folder takes row 0 and shifts every spread down one row.
    assertEquals(6, list.getAdapter().getCount());
    assertEquals("Love", buttonText(row(list, 0)));

    // reorder: Celtic Cross (now row 2) up to the top, then down again one step
    context(a, list, 2, R.id.ctx_move_top);
    assertEquals("Celtic Cross", buttonText(row(list, 1)));
    context(a, list, 1, R.id.ctx_move_down);
    assertEquals("Card of the Day", buttonText(row(list, 1)));
    assertEquals("Celtic Cross", buttonText(row(list, 2)));

    // move the own template into the folder, open the folder
    context(a, list, 5, R.id.ctx_move);
    shadowOf(dialog()).clickOnItem(0);
    idle();
    assertEquals(5, list.getAdapter().getCount());
    row(list, 0).findViewById(R.id.spread_button).performClick();
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Mine", buttonText(row(list, 0)));

    // the folder tree is stored
    UApp.instance.spreadManager.loadFolders();
    assertEquals("Love", UApp.instance.spreadManager.root.subFolders.get(0).name);
    assertSame(UApp.instance.spreadManager.root.spreads.get(1), UApp.instance.spreadManager.findSpreadById(2));

    // back to the top, rename the folder
    a.onBackPressed();
    context(a, list, 0, R.id.ctx_rename);
    edit(R.id.name_edit, "Work");
    ok(dialog());
    assertEquals("Work", buttonText(row(list, 0)));

    // delete the template inside it, then the folder
    row(list, 0).findViewById(R.id.spread_button).performClick();
    context(a, list, 0, R.id.ctx_delete);
    ok(dialog());
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    assertEquals(0, UApp.instance.spreadManager.getLocalSpreadCount());
    assertFalse(new File(UApp.instance.getMigratedDir(), mine.buildFileName()).exists());
    a.onBackPressed();
    // Back at the top, deleting the now empty folder leaves the 4 rows that were there before the
    // template and folder were added.
    context(a, list, 0, R.id.ctx_delete);
    ok(dialog());
    assertEquals(4, list.getAdapter().getCount());
  }

  static View row(ListView list, int i) {
    // Builds a fresh row with no convertView, so rows can be read and clicked without the list
    // being laid out.
    return list.getAdapter().getView(i, null, list);
  }

  static String buttonText(View row) {
    return ((TextView) row.findViewById(R.id.spread_button)).getText().toString();
  }

  static void context(SpreadsActivity a, ListView list, int i, int item) {
    // The menu button is clicked first so the chosen row is set up; the item is then handed
    // straight to onContextItemSelected.
    row(list, i).findViewById(R.id.menu_button).performClick();
    a.onContextItemSelected(new RoboMenuItem(item));
    idle();
  }

  // ---- 2. a reading

  @Test
  public void readingDealsRevealsAndOpensResults() throws Exception {
    ActivityController<SpreadActivity> c = reading(PPF);
    final SpreadActivity a = c.get();

    // info mode: a tap on a position tells its meaning
    menu(a, R.id.menu_info);
    a.slotViews.get(0).performClick();
    assertEquals("Past", title());
    assertEquals("What led here", message());

    // theme picker: a free theme is stored, a premium one asks for VIP
    menu(a, R.id.menu_theme);
    GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.theme_grid);
    // Theme 3 is free and is stored at once. Theme 26 shows a lock, asks for VIP, and leaves the
    // stored value at 3.
    grid.getAdapter().getView(3, null, grid).performClick();
    assertEquals(3, UApp.instance.getIntPref("theme_color", 0));
    menu(a, R.id.menu_theme);
    grid = ShadowDialog.getLatestDialog().findViewById(R.id.theme_grid);
    View premium = grid.getAdapter().getView(26, null, grid);
    assertEquals(View.VISIBLE, premium.findViewById(R.id.theme_lock).getVisibility());
    premium.performClick();
    assertEquals(a.getString(R.string.get_vip), title());
    assertEquals(3, UApp.instance.getIntPref("theme_color", 0));

    // shuffle, a random significator, one card tapped, Deal for the rest; the deck goes away
    deal(a, true);
    assertEquals(4, a.spread.getCardCount());
    assertEquals(a.getString(R.string.help_spread), helpText(a));

    // a tap reveals a closed card, a second tap opens its result
    SpreadActivity.SpreadCard card = a.spreadCards.get(1);
    assertEquals(CardState.CLOSED, card.state);
    // The first tap reveals the card; the second starts ResultActivity with that card's index in
    // the spread. The pause and resume return to the reading.
    card.view.performClick();
    assertEquals(CardState.OPENED, card.state);
    card.view.performClick();
    idle();
    assertEquals(a.spread.indexOfCard(card.entry), started(a, ResultActivity.class).getIntExtra(ResultActivity.EXTRA_INDEX, -2));
    c.pause().resume();

    // an extra card
    menu(a, R.id.menu_add_card);
    // Confirming the add-card dialog adds one extra card, 5 in all. The loop then checks in window
    // coordinates that every card's bottom stays at or above the top of the button bar.
    ok(dialog());
    assertEquals(1, a.spread.getExtraCount());
    assertEquals(5, a.spreadCards.size());
    // no card lies under the buttons
    int[] at = new int[2];
    a.findViewById(R.id.button_bar).getLocationInWindow(at);
    int barTop = at[1];
    for (SpreadActivity.SpreadCard sc : a.spreadCards) {
      sc.view.getLocationInWindow(at);
      assertTrue(at[1] + sc.view.getHeight() <= barTop);
    }

    // the deck is changed in the middle: the same cards come from the other deck
    Deck other = UApp.instance.deckStore.getDeckAt(1);
    // The second deck is downloaded, and download is expected to return 0. It is selected before
    // the result arrives with deck_changed set, and the reading then swaps both deck fields while
    // keeping the card ids.
    assertEquals(0, TestDecks.download(other));
    int firstId = a.spread.getCard(0).cardId;
    menu(a, R.id.menu_decks);
    Intent decks = started(a, DecksActivity.class);
    UApp.instance.deckStore.selectDeck(other);
    result(c, decks, new Intent().putExtra("com.mimeno.utarot.deck_changed", true));
    assertSame(other, a.spread.deck);
    assertSame(other, a.deck);
    assertEquals(firstId, a.spread.getCard(0).cardId);

    // Result reveals the rest, then opens the whole reading
    a.findViewById(R.id.btn_result).performClick();
    // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below reads
    // the same launch. Index -1 means the whole reading.
    waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    for (SpreadActivity.SpreadCard sc : a.spreadCards) assertEquals(CardState.OPENED, sc.state);
    assertEquals(-1, shadowOf(a).getNextStartedActivity().getIntExtra(ResultActivity.EXTRA_INDEX, -2));
  }

  @Test
  public void ownBackgroundIsReadFromTheCropFile() throws Exception {
    // VIP unlocks the last theme, the user's own picture.
    UApp.instance.billing.setVip(true);
    ActivityController<SpreadActivity> c = reading(PPF);
    SpreadActivity a = c.get();
    menu(a, R.id.menu_theme);
    GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.theme_grid);
    int user = grid.getAdapter().getCount() - 1;
    grid.getAdapter().getView(user, null, grid).performClick();
    Intent pick = shadowOf(a).getNextStartedActivity();
    // the picker writes the crop to the requested file and answers without data
    Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
      b.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    result(c, pick, null);
    shadowOf(dialog()).clickOnItem(0);
    idle();
    assertEquals(user, UApp.instance.getIntPref("theme_color", 0));
    assertTrue(new File(UApp.instance.getDownloadDir(), "user_table.jpg").length() > 0);
  }

  static String helpText(Activity a) {
    // Leaves the help dialog showing, since only its message is read.
    menu(a, R.id.menu_help);
    return message();
  }

  @Test
  public void startupErrorIsShownOnTheReadingScreens() {
    // Each screen shows the stored startup error as a dialog message without finishing.
    UApp.instance.startupError = "Error: broken decks";
    ActivityController<SpreadActivity> c = reading(PPF);
    assertEquals("Error: broken decks", message());
    c.pause().resume();
    // a new reading asked for under the error shows it again and leaves the screen open
    c.newIntent(new Intent(UApp.instance, SpreadActivity.class));
    idle();
    assertTrue(dialog().isShowing());
    assertFalse(c.get().isFinishing());
    // so do the spreads list, the results and the saved readings
    for (Class<? extends Activity> screen : java.util.Arrays.asList(SpreadsActivity.class, ResultActivity.class, SavedActivity.class)) {
      assertFalse(Robolectric.buildActivity(screen).setup().get().isFinishing());
      assertEquals("Error: broken decks", message());
    }
  }

  // ---- 3. cards entered by hand

  @Test
  public void cardsEnteredByHandGiveTheResults() throws Exception {
    UApp.instance.billing.setVip(true);
    ActivityController<SpreadActivity> c = reading(PPF);
    SpreadActivity a = c.get();
    // Set-cards puts the reading in ENTERCARD. Each slot tap starts CardsActivity in pick mode,
    // and the returned ids are 60, 61 and 62.
    menu(a, R.id.menu_set_cards);
    assertEquals(SpreadState.ENTERCARD, a.state);
    assertEquals(a.getString(R.string.help_enter_cards), helpText(a));
    for (int i = 0; i < 3; i++) {
      a.slotViews.get(i).performClick();
      Intent pick = started(a, CardsActivity.class);
      assertTrue(pick.getBooleanExtra(CardsActivity.EXTRA_PICK, false));
      result(c, pick, new Intent().putExtra(CardsActivity.EXTRA_RESULT, 60 + i));
    }
    // Flip reverses only the last card entered: card 2 ends reversed and card 1 does not. Done
    // then moves the reading to RESULT.
    menu(a, R.id.menu_flip);
    assertEquals(View.VISIBLE, a.findViewById(R.id.btn_cards_done).getVisibility());
    a.findViewById(R.id.btn_cards_done).performClick();
    assertEquals(SpreadState.RESULT, a.state);
    assertEquals(62, a.spread.getCard(2).cardId);
    assertFalse(a.spread.getCard(1).reversed);
    assertTrue(a.spread.getCard(2).reversed);
    a.findViewById(R.id.btn_result).performClick();
    started(a, ResultActivity.class);
  }

  // ---- 4. template editor

  @Test
  public void templateEditorSavesAnOwnSpread() throws Exception {
    UApp.instance.billing.setVip(true);
    SpreadActivity a = reading(OWN).get();
    position(a, "Root", "Where it starts"); // the dialog of the first position, opened by itself
    // an edited position shows its mark, though it is not rotated
    final int[] paths = {0};
    a.slotViews.get(0).draw(new android.graphics.Canvas() {
      @Override public void drawPath(android.graphics.Path p, android.graphics.Paint q) { paths[0]++; }
    });
    assertEquals(1, paths[0]);
    assertEquals(a.getString(R.string.help_edit), helpText(a));
    // More adds a position and opens its dialog, which position() fills in.
    a.findViewById(R.id.btn_more).performClick();
    position(a, "Branch", "Where it goes");
    a.findViewById(R.id.btn_more).performClick();
    position(a, "Leaf", null);
    SpreadTemplate t = a.template;
    // Positions are measured in grid units; the third one lands at x 2.
    assertEquals(2f, t.getPoint(2).x, 0.01f);

    // delete the third position from its dialog
    tap(a.slotViews.get(2));
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(2, t.getPointCount());

    // move the second one down a cell, rotate the first one a quarter turn
    drag(a.slotViews.get(1), 0, a.cellHeight + 2);
    assertEquals(1f, t.getPoint(1).y, 0.01f);
    menu(a, R.id.menu_rotate);
    drag(a.slotViews.get(0), a.slotAreaWidth / 4f, 0);
    assertEquals(90f, t.getPoint(0).rotation, 0.01f);

    // grid and significator position
    menu(a, R.id.menu_grid);
    assertEquals(View.VISIBLE, a.findViewById(R.id.snap_grid).getVisibility());
    // In the editor the significator item sets the template's origin.
    menu(a, R.id.menu_significator);
    assertNotNull(t.origin);

    // Done asks to save, then for the name and note; the header and the spreads list show them
    a.findViewById(R.id.btn_done).performClick();
    ok(dialog());
    edit(R.id.spread_name, "Tree");
    edit(R.id.spread_comment, "Roots and branches");
    ok(dialog());
    assertEquals(SpreadState.READY, a.state);
    assertEquals("Tree", ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
    assertEquals("Roots and branches", ((TextView) a.findViewById(R.id.txt_desc)).getText().toString());
    assertEquals(1, UApp.instance.spreadManager.getLocalSpreadCount());
    SpreadTemplate saved = UApp.instance.spreadManager.getSpreadAt(4);
    SpreadTemplate loaded = SpreadTemplate.load(saved.buildFileName());
    assertEquals("Root", loaded.getPoint(0).label);
    assertEquals("Where it goes", loaded.getPoint(1).comment);
    assertEquals(90f, loaded.getPoint(0).rotation, 0.01f);
    assertNotNull(loaded.origin);

    // a second own spread under another name; both are listed by name after a restart
    SpreadActivity b = reading(OWN).get();
    position(b, "Only", null);
    menu(b, R.id.menu_save_template);
    edit(R.id.spread_name, "Single");
    ok(dialog());
    assertEquals("Single", ((TextView) b.findViewById(R.id.txt_title)).getText().toString());
    // Rerunning the app's onCreate reloads the spreads, which then list the two own templates by
    // name, in the order they were saved.
    UApp.instance.onCreate();
    ListView lv = Robolectric.buildActivity(SpreadsActivity.class).setup().get().findViewById(R.id.spreads_list);
    assertEquals(6, lv.getAdapter().getCount());
    assertEquals("Tree", buttonText(row(lv, 4)));
    assertEquals("Single", buttonText(row(lv, 5)));
  }

  static void position(SpreadActivity a, String label, String comment) {
    // A null comment leaves the field empty.
    edit(R.id.edit_name, label);
    edit(R.id.edit_desc, comment);
    ok(dialog());
  }

  // ---- 5. results

  static Spread celticReading(Deck deck) {
    Spread s = new Spread();
    s.setup(UApp.instance.spreadManager.getSpreadAt(CELTIC), deck.deckId, true);
    // Ten cards with ids 0, 7, …, 63, where only the second is reversed. The spread becomes UApp's
    // current spread.
    for (int i = 0; i < 10; i++) s.addCard(i * 7, i == 1);
    UApp.instance.currentSpread = s;
    return s;
  }

  @Test
  public void resultsShowEveryCardThenOneWithItsDecks() throws Exception {
    Spread s = celticReading(deck);
    // A second downloaded deck makes the strip list 2 decks.
    assertEquals(0, TestDecks.download(UApp.instance.deckStore.getDeckAt(1)));
    ResultActivity a = Robolectric.buildActivity(ResultActivity.class).setup().get();
    ListView list = a.findViewById(R.id.list_results);
    assertEquals(10, list.getAdapter().getCount());
    for (int i = 0; i < 10; i++) {
      View row = list.getAdapter().getView(i, null, list);
      assertEquals(s.getCard(i).position.label, ((TextView) row.findViewById(R.id.position_title)).getText().toString());
      String info = text(row.findViewById(R.id.card_info));
      // Card i has id i × 7, so each row must name that card from the test deck.
      assertTrue(info, info.contains(deck.card(i * 7).getFullName()));
    }
    assertEquals(a.getString(R.string.help_results), helpText(a));

    // one card, with the deck strip and the zoom
    a = Robolectric.buildActivity(ResultActivity.class,
        new Intent(UApp.instance, ResultActivity.class).putExtra(ResultActivity.EXTRA_INDEX, 2)).setup().get();
    idle();
    list = a.findViewById(R.id.list_results);
    assertEquals(1, list.getAdapter().getCount());
    menu(a, R.id.menu_deck_strip);
    HorizontalListView strip = a.findViewById(R.id.deck_strip);
    assertEquals(2, strip.getAdapter().getCount());
    String before = text(list.getAdapter().getView(0, null, list).findViewById(R.id.card_info));
    // Choosing strip item 1 shows the card from the other deck, so the card info text changes.
    strip.getOnItemClickListener().onItemClick(strip, strip.getAdapter().getView(1, null, strip), 1, 1);
    String after = text(list.getAdapter().getView(0, null, list).findViewById(R.id.card_info));
    assertNotEquals(before, after);
    View image = list.getChildAt(0).findViewById(R.id.card_image);
    int[] at = new int[2];
    image.getLocationInWindow(at);
    // Window coordinates of the image centre, dispatched through the activity as a tap and a
    // second DOWN 150 ms later; the zoom dialog then shows.
    float x = at[0] + image.getWidth() / 2f, y = at[1] + image.getHeight() / 2f;
    a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    a.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, x, y, 0));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    // notes for that card
    menu(a, R.id.menu_comment);
    // The note is for the card at index 2, whose id is 2 × 7 = 14.
    assertEquals(14, started(a, NotesActivity.class).getIntExtra(CardActivity.EXTRA_CARD, -1));
  }

  static String text(View v) {
    // A TextView gives its text, a ViewGroup the texts of its children each followed by a newline,
    // and any other view an empty string.
    if (v instanceof TextView) return ((TextView) v).getText().toString();
    StringBuilder b = new StringBuilder();
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
    return b.toString();
  }

  // ---- 6. saved readings

  @Test
  public void savedReadingsListReopenAndDelete() throws Exception {
    Spread older = celticReading(deck);
    // Dated one day (86,400,000 ms) earlier; the newer Morning reading lists above it.
    older.timestamp -= 86400000L;
    older.name = "Older";
    older.saveToFile(UApp.instance);

    SpreadActivity r = reading(PPF).get();
    deal(r, false);
    // a save that cannot write its file says so
    File blocked = new File(UApp.instance.getMigratedDir(), r.spread.fileName());
    assertTrue(blocked.mkdir());
    menu(r, R.id.menu_save);
    ok(dialog());
    assertEquals(r.getString(R.string.alert_storage_write_error), ShadowToast.getTextOfLatestToast());
    assertFalse(r.spread.saved);
    assertTrue(blocked.delete());
    menu(r, R.id.menu_save);
    edit(R.id.spread_name, "Morning");
    edit(R.id.spread_comment, "Before work");
    ok(dialog());
    assertTrue(r.spread.saved);

    SavedActivity a = Robolectric.buildActivity(SavedActivity.class).setup().get();
    ListView list = a.findViewById(R.id.list_saved);
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    assertTrue(((TextView) row.findViewById(R.id.label)).getText().toString().startsWith("Morning\n"));
    // The subtitle names the template, and the row carries a thumbnail.
    assertEquals("Past, Present, Future", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
    assertNotNull(((ImageView) row.findViewById(R.id.thumb)).getDrawable());
    assertTrue(text(list.getAdapter().getView(1, null, list).findViewById(R.id.label)).startsWith("Older\n"));

    // it reopens as it was
    row.findViewById(R.id.item_container).performClick();
    Intent open = started(a, SpreadActivity.class);
    assertTrue(open.getBooleanExtra("com.mimeno.utarot.spread_open", false));
    SpreadActivity o = reading(open).get();
    assertEquals(SpreadState.RESULT, o.state);
    assertEquals("Before work", o.spread.comment);
    for (int i = 0; i < 3; i++) {
      assertEquals(r.spread.getCard(i).cardId, o.spread.getCard(i).cardId);
      assertEquals(CardState.OPENED, o.spreadCards.get(i).state);
    }

    // delete both
    list.getAdapter().getView(1, null, list).findViewById(R.id.delete_button).performClick();
    ok(dialog());
    assertEquals(1, Spread.listSpreadFiles().size());
    list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
    ok(dialog());
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, a.findViewById(R.id.empty_text).getVisibility());
  }

  // ---- 7. share and import

  @Test
  public void sharedLinkRestoresTheReading() throws Exception {
    ActivityController<SpreadActivity> c = reading(PPF);
    final SpreadActivity a = c.get();
    a.findViewById(R.id.btn_begin).performClick();
    touch(a.board, MotionEvent.ACTION_DOWN, 0, 0);
    waitFor(() -> a.state == SpreadState.PLAYERCHOOSE);
    // the significator chosen from the deck
    menu(a, R.id.menu_significator);
    shadowOf(dialog()).clickOnItem(0);
    result(c, started(a, CardsActivity.class), new Intent().putExtra(CardsActivity.EXTRA_RESULT, 5));
    a.findViewById(R.id.btn_deal).performClick();
    waitFor(() -> a.state == SpreadState.RESULT);
    assertEquals(5, a.spread.getCardAt(0).cardId);
    menu(a, R.id.menu_add_card);
    ok(dialog());
    a.spread.name = "Shared";

    menu(a, R.id.menu_share);
    // Share starts a chooser that wraps the send intent in EXTRA_INTENT. The body is Spanned with
    // the positions and card names, and the image is spread.jpg in the external cache, served
    // under the app's provider authority.
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Spanned body = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
    assertTrue(body.toString().contains("Past"));
    assertTrue(body.toString().contains(deck.card(a.spread.getCard(0).cardId).getFullName()));
    Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.mimeno.utarot.fp", image.getAuthority());
    assertTrue(new File(a.getExternalCacheDir(), "spread.jpg").length() > 0);
    // The first URLSpan in the body is the link that restores the reading.
    Uri link = Uri.parse(body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

    // Clearing the current spread leaves the link as the only source; opening it with ACTION_VIEW
    // restores the name, all 5 cards and their reversals.
    UApp.instance.currentSpread = new Spread();
    SpreadActivity b = reading(new Intent(Intent.ACTION_VIEW, link)).get();
    assertEquals(SpreadState.RESULT, b.state);
    assertEquals("Shared", b.spread.name);
    assertEquals(5, b.spread.getCardCount());
    for (int i = 0; i < 5; i++) {
      assertEquals(a.spread.getCardAt(i).cardId, b.spread.getCardAt(i).cardId);
      assertEquals(a.spread.getCardAt(i).reversed, b.spread.getCardAt(i).reversed);
    }
  }
}
