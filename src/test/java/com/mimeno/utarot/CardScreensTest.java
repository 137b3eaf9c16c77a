/*
 * Robolectric tests that drive the app's screens as a user would: About, the card gallery, the
 * card viewer, notes, search and the start-up error dialog. The helpers find views depth first by
 * type and text, click buttons by their string resource, build intents carrying the deck and card
 * extras, and create touch events while moving the main looper's clock. Most tests install the
 * first deck with TestDecks, start an activity, and then check views, started intents and
 * UApp.instance state. CardsActivity.suitFilter is static, so it is reset before each test;
 * otherwise a filter chosen in one test would carry over to the next.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.SearchView;

import com.mimeno.utarot.views.CardView;
import com.mimeno.utarot.views.HorizontalListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

  @After
  public void finishImageLoads() throws Exception {
    TestDecks.finishImageLoads();
  }

  @Before
  public void reset() {
    // -1 is the filter for all cards, so each gallery opens unfiltered.
    CardsActivity.suitFilter = -1;
  }

  static void idle() {
    // Runs every task already due on the main looper, so posted UI work is done before the
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first view under root (depth first) that is a T showing the given text, or any T when text is null. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    // The root is checked before its children, so the outermost match wins; when text is given, a
    // match must be a TextView, because the cast is made to read its text.
    if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T t = find(((ViewGroup) root).getChildAt(i), type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  static void click(Activity a, int textId) {
    // Buttons are matched by their visible label, the resolved string, and not by their id.
    find(a.getWindow().getDecorView(), Button.class, a.getString(textId)).performClick();
  }

  static Intent cardIntent(Class<?> screen, Deck deck, int card) {
    // These two extras are how CardActivity and NotesActivity are told which deck and card to
    // show.
    return new Intent(UApp.instance, screen).putExtra(CardActivity.EXTRA_DECK, deck.deckId).putExtra(CardActivity.EXTRA_CARD, card);
  }

  // ---- 1. About

  @Test
  public void aboutShowsVersionAndItsButtonsOpenStoreMailAndPrivacy() {
    AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
    TextView text = a.findViewById(R.id.about_text);
    // The version line reads "<version label> 1.0", with a vip suffix added only for VIP users, as
    // checked at the end.
    assertEquals(a.getString(R.string.version) + " 1.0", text.getText().toString());

    click(a, R.string.mail_us);
    // The mail button opens a chooser that wraps a SEND intent addressed to the support address.
    Intent mail = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
    Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertArrayEquals(new String[]{a.getString(R.string.support_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

    click(a, R.string.privacy);
    Intent privacy = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    assertTrue(privacy.getDataString().endsWith("privacy"));
    // Opening the privacy page leaves About open, while the rate button below finishes it.
    assertFalse(a.isFinishing());

    click(a, R.string.rate_app);
    Intent vote = shadowOf(a).getNextStartedActivity();
    assertEquals(Uri.parse("market://details?id=com.mimeno.utarot"), vote.getData());
    assertTrue(a.isFinishing());

    AboutActivity b = Robolectric.buildActivity(AboutActivity.class).setup().get();
    click(b, R.string.ok);
    assertTrue(b.isFinishing());

    // Turning VIP on affects only About screens created afterwards, so a new one is built to check
    // the suffix.
    UApp.instance.billing.setVip(true);
    AboutActivity vip = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals(a.getString(R.string.version) + " 1.0 (" + a.getString(R.string.vip) + ")",
        ((TextView) vip.findViewById(R.id.about_text)).getText().toString());
  }

  // ---- 2. Card gallery

  @Test
  public void galleryShowsTheDeckAsGridOrListFiltersBySuitAndOpensTheTappedCard() {
    Deck deck = TestDecks.installFirst();
    CardsActivity a = Robolectric.buildActivity(CardsActivity.class, new Intent(UApp.instance, CardsActivity.class)).setup().get();
    idle();
    AbsListView grid = a.findViewById(R.id.cardgrid);
    assertTrue(grid instanceof GridView);
    assertEquals(deck.cardCount(), grid.getAdapter().getCount());

    // The masonry item swaps the grid for a ListView and saves view_mode 1, which the next gallery
    // reads so that it opens as a list.
    shadowOf(a).clickMenuItem(R.id.cardal_masonry);
    assertTrue(a.findViewById(R.id.cardgrid) instanceof ListView);
    assertEquals(1, UApp.instance.getIntPref("view_mode", 0));
    CardsActivity again = Robolectric.buildActivity(CardsActivity.class, new Intent(UApp.instance, CardsActivity.class)).setup().get();
    idle();
    ListView list = again.findViewById(R.id.cardgrid);
    TextView name = list.getChildAt(0).findViewById(R.id.cardname);
    // The first row shows the card at gallery position 0, mapped to a card index with toCardIndex.
    assertEquals(deck.card(again.toCardIndex(0)).getFullName(), name.getText().toString());

    shadowOf(again).clickMenuItem(R.id.cardal_category);
    Dialog filter = ShadowDialog.getLatestDialog();
    Button cups = filter.findViewById(R.id.c_cups);
    // The cups button is labelled with suit 3's base name, so a renamed deck shows its own name
    // there.
    assertEquals(deck.suit(3).getBaseName(), cups.getText().toString());
    cups.performClick();
    assertFalse(filter.isShowing());
    // The list is looked up again after the filter change rather than reusing the earlier
    // reference.
    list = again.findViewById(R.id.cardgrid);
    idle();
    // With suit 3 chosen, only that suit's cards are listed, getSuitLimit(3) of them.
    assertEquals(deck.getSuitLimit(3), list.getAdapter().getCount());

    list.performItemClick(list.getChildAt(1), 1, 1);
    Intent open = shadowOf(again).getNextStartedActivity();
    assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
    int card = open.getIntExtra(CardActivity.EXTRA_CARD, -1);
    // Position 1 of suit 3 is card index 3 * cardsPerSuit + 1; with 14 cards per suit that is 43.
    assertEquals(3 * deck.cardsPerSuit + 1, card);
    assertEquals(deck.deckId, open.getIntExtra(CardActivity.EXTRA_DECK, -1));
  }

  @Test
  public void galleryInPickModeReturnsTheTappedCard() {
    Deck deck = TestDecks.installFirst();
    // With EXTRA_PICK the gallery returns the chosen card to the caller instead of opening the
    // viewer.
    Intent pick = new Intent(UApp.instance, CardsActivity.class).putExtra(CardsActivity.EXTRA_PICK, true);
    CardsActivity a = Robolectric.buildActivity(CardsActivity.class, pick).setup().get();
    idle();
    GridView grid = a.findViewById(R.id.cardgrid);
    grid.performItemClick(grid.getChildAt(0), 0, 0);
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // The result holds the card index and not the gallery position, which differ because the major
    // arcana come first in the gallery.
    assertEquals(a.toCardIndex(0), shadowOf(a).getResultIntent().getIntExtra(CardsActivity.EXTRA_RESULT, -1));
  }

  // ---- 3. Card viewer

  /** All the text shown under root, joined by new lines. */
  static String textOf(View root) {
    // Buttons are TextViews too, so their labels are part of the result.
    if (root instanceof TextView) return ((TextView) root).getText() + "\n";
    StringBuilder b = new StringBuilder();
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) b.append(textOf(((ViewGroup) root).getChildAt(i)));
    }
    return b.toString();
  }

  static String info(CardActivity a) {
    return textOf(a.findViewById(R.id.info_layout));
  }

  static void touch(Activity a, int action, long down, long at, float x, float y) {
    // The event is sent through the activity, so it reaches views the way a real touch would;
    // recycle returns it to the pool afterwards.
    MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
    a.dispatchTouchEvent(e);
    e.recycle();
  }

  /** A tap at the centre of the view, or a double tap. */
  static void tap(Activity a, View v, boolean twice) {
    int[] pos = new int[2];
    v.getLocationInWindow(pos);
    // The centre of the view in window coordinates, which is the space MotionEvent coordinates use
    // here.
    float x = pos[0] + v.getWidth() / 2f, y = pos[1] + v.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    touch(a, MotionEvent.ACTION_DOWN, t, t, x, y);
    touch(a, MotionEvent.ACTION_UP, t, t + 50, x, y);
    if (twice) {
      // The clock moves 150 ms between the two taps, so they count as one double tap and not as
      // two single taps.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
      t = SystemClock.uptimeMillis();
      touch(a, MotionEvent.ACTION_DOWN, t, t, x, y);
      touch(a, MotionEvent.ACTION_UP, t, t + 50, x, y);
    }
    idle();
  }

  static void settle() {
    // Moves the clock 1 second, so animations and delayed posts, such as the card change, have
    // finished.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
  }

  @Test
  public void viewerBrowsesTheDeckWithWrapAroundAndSwitchesDeckFromTheStrip() {
    Deck deck = TestDecks.installFirst();
    Deck other = UApp.instance.deckStore.getDeckAt(1);
    assertEquals(0, TestDecks.download(other));
    int last = deck.cardCount() - 1;
    CardActivity a = Robolectric.buildActivity(CardActivity.class, cardIntent(CardActivity.class, deck, 0)).setup().get();
    idle();
    assertTrue(info(a).contains(deck.card(0).getFullName()));
    CardView current = a.findViewById(R.id.card_current);
    assertNotNull(current.getDrawable());

    // Going back from card 0 wraps to the last card.
    shadowOf(a).clickMenuItem(R.id.menu_prev);
    settle();
    assertEquals(last, a.cardIndex);
    assertTrue(info(a).contains(deck.card(last).getFullName()));

    // a swipe to the left shows the next card: back to the first
    View sw = a.findViewById(R.id.view_switcher);
    int[] pos = new int[2];
    sw.getLocationInWindow(pos);
    // The swipe starts at 80% of the width; five moves of 12% each and a release at 60% to the
    // left, all within 60 ms, make a fast drag to the left.
    float y = pos[1] + sw.getHeight() / 2f, x = pos[0] + sw.getWidth() * 0.8f;
    long t = SystemClock.uptimeMillis();
    touch(a, MotionEvent.ACTION_DOWN, t, t, x, y);
    for (int i = 1; i <= 5; i++) touch(a, MotionEvent.ACTION_MOVE, t, t + i * 10, x - i * sw.getWidth() * 0.12f, y);
    touch(a, MotionEvent.ACTION_UP, t, t + 60, x - sw.getWidth() * 0.6f, y);
    settle();
    assertEquals(0, a.cardIndex);
    assertTrue(info(a).contains(deck.card(0).getFullName()));

    shadowOf(a).clickMenuItem(R.id.menu_next);
    settle();
    assertEquals(1, a.cardIndex);

    // the strip lists both loaded decks; tapping the other shows its version of the card
    shadowOf(a).clickMenuItem(R.id.menu_decks);
    idle();
    HorizontalListView strip = a.findViewById(R.id.deck_strip);
    assertEquals(View.VISIBLE, strip.getVisibility());
    assertEquals(2, strip.getAdapter().getCount());
    // The strip's order is not assumed, so the other deck's position is looked up through the
    // adapter.
    int at = a.deckAdapter.deckAt(0) == other ? 0 : 1;
    tap(a, strip.getChildAt(at), false);
    settle();
    assertSame(other, a.deck);
    assertEquals(View.INVISIBLE, strip.getVisibility());
    assertTrue(info(a).contains(other.card(a.cardIndex).getFullName()));
    // The card shown from the other deck has the same full name as card 1 of the first deck, the
    // card on screen before the switch.
    assertEquals(deck.card(1).getFullName(), other.card(a.cardIndex).getFullName());
  }

  @Test
  public void viewerZoomsTheCardAndShowsHelpAndOpensTheNotes() {
    Deck deck = TestDecks.installFirst();
    CardActivity a = Robolectric.buildActivity(CardActivity.class, cardIntent(CardActivity.class, deck, 3)).setup().get();
    idle();
    CardView current = a.findViewById(R.id.card_current);
    // a tap scrolls the text below the card into view; a double tap zooms the card
    tap(a, current, false);
    settle();
    assertTrue(a.findViewById(R.id.scroll_view).getScrollY() > 0);
    // The scroll is reset so the double tap starts from the same place as the single tap did.
    a.findViewById(R.id.scroll_view).scrollTo(0, 0);
    tap(a, current, true);
    Dialog zoom = ShadowDialog.getLatestDialog();
    assertTrue(zoom.isShowing());
    // While the zoom dialog shows, the card view holds no bitmap; it gets one back once the dialog
    // is closed.
    assertNull(current.getBitmap());
    // Clicking the first ImageView in the dialog closes the zoom.
    find(zoom.getWindow().getDecorView(), android.widget.ImageView.class, null).performClick();
    idle();
    assertFalse(zoom.isShowing());
    assertNotNull(current.getBitmap());

    shadowOf(a).clickMenuItem(R.id.menu_help);
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.card_help), shadowOf(help).getMessage().toString());
    help.dismiss();

    shadowOf(a).clickMenuItem(R.id.menu_comment);
    Intent notes = shadowOf(a).getNextStartedActivity();
    assertEquals(NotesActivity.class.getName(), notes.getComponent().getClassName());
    // The notes screen is opened for the same deck and card as the viewer.
    assertEquals(3, notes.getIntExtra(CardActivity.EXTRA_CARD, -1));
    assertEquals(deck.deckId, notes.getIntExtra(CardActivity.EXTRA_DECK, -1));
  }

  // ---- 4. Notes

  @Test
  public void savedNoteShowsInTheCardText() {
    Deck deck = TestDecks.installFirst();
    NotesActivity n = Robolectric.buildActivity(NotesActivity.class, cardIntent(NotesActivity.class, deck, 5)).setup().get();
    idle();
    ((EditText) n.findViewById(R.id.note_editor)).setText("Think it over");
    shadowOf(n).clickMenuItem(R.id.menu_save);
    // Saving closes the notes screen; a new viewer for the same card must then show the note in
    // its text.
    assertTrue(n.isFinishing());
    CardActivity a = Robolectric.buildActivity(CardActivity.class, cardIntent(CardActivity.class, deck, 5)).setup().get();
    assertTrue(info(a).contains("Think it over"));
  }

  @Test
  public void slotFieldOfACustomDeckRenamesItsCard() throws Exception {
    TestDecks.installFirst();
    int id = 1000;
    String dir = Deck.deckDirName(id);
    File img = new File(UApp.instance.getDownloadDir(), dir + "/img");
    img.mkdirs();
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(img, "00.jpg"))) {
      android.graphics.Bitmap.createBitmap(64, 96, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
    }
    Deck custom = new Deck();
    // A minimal custom deck of 22 cards with one image file is set up by hand and marked loaded,
    // since it is never read from storage before being added to the store.
    custom.init(id, dir, 22, true);
    custom.deckName = "Mine";
    custom.loaded = true;
    UApp.instance.deckStore.addDeck(custom);
    NotesActivity n = Robolectric.buildActivity(NotesActivity.class, cardIntent(NotesActivity.class, custom, 2)).setup().get();
    idle();
    ViewGroup slots = n.findViewById(R.id.slot_container);
    // Only for this custom deck does the notes screen show slot fields, which hold the card's
    // name.
    assertEquals(View.VISIBLE, slots.getVisibility());
    find(slots, EditText.class, null).setText("High Priestess");
    shadowOf(n).clickMenuItem(R.id.menu_save);
    // Saving renames card 2 in memory at once and writes it to the deck file, which a fresh Deck
    // then reads back.
    assertEquals("High Priestess", custom.card(2).getFullName());
    Deck reread = new Deck();
    reread.readDeckFile(id);
    assertEquals("High Priestess", reread.card(2).getFullName());
  }

  // ---- 5. Search

  static SearchView searchOf(Activity a) {
    // The search view is the action view of the search item in BaseActivity's menu, which exists
    // once setup() has created the options menu.
    return (SearchView) ((BaseActivity) a).menu.findItem(R.id.search).getActionView();
  }

  @Test
  public void searchOpensTheNamedCardOrSaysItIsNotFound() {
    Deck deck = TestDecks.installFirst();
    CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
    SearchView search = searchOf(a);
    // Submitting "the moon" in lower case opens The Moon, so the name is matched without regard to
    // case.
    search.setQuery("the moon", true);
    Intent open = shadowOf(a).getNextStartedActivity();
    assertEquals(CardActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(deck.indexOfCard("The Moon"), open.getIntExtra(CardActivity.EXTRA_CARD, -1));
    CardActivity c = Robolectric.buildActivity(CardActivity.class, open).setup().get();
    assertTrue(info(c).contains("The Moon"));

    searchOf(c).setQuery("Moonshine", true);
    // An unknown name starts no screen and shows a toast instead.
    assertNull(shadowOf(c).getNextStartedActivity());
    assertEquals(c.getString(R.string.card_not_found), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void suggestionsListTheActiveDecksCardsByWordStartAndOpenTheChosenOne() {
    Deck deck = TestDecks.installFirst();
    Robolectric.setupContentProvider(CardSuggestionProvider.class, CardSuggestionProvider.AUTHORITY);
    Uri uri = Uri.parse("content://" + CardSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
    // The typed text is passed as the selection argument; "Mo" matches only The Moon, giving one
    // row.
    Cursor c = UApp.instance.getContentResolver().query(uri, null, " ?", new String[]{"Mo"}, null);
    assertEquals(1, c.getCount());
    c.moveToFirst();
    assertEquals("The Moon", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    String extra = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));

    // Choosing a suggestion is imitated the way the system does it: a SEARCH intent whose
    // EXTRA_DATA_KEY holds the row's extra data.
    Intent chosen = new Intent(Intent.ACTION_SEARCH).setClass(UApp.instance, CardActivity.class).putExtra(SearchManager.EXTRA_DATA_KEY, extra);
    CardActivity a = Robolectric.buildActivity(CardActivity.class, chosen).setup().get();
    assertEquals(deck.indexOfCard("The Moon"), a.cardIndex);
    assertFalse(a.isFinishing());
  }

  // ---- 6. Start-up error

  @Test
  public void startupErrorIsShownAndClosesTheScreen() {
    // The error is set before the screen is created, so the screen shows it in a dialog and stays
    // open until the positive button is pressed.
    UApp.instance.startupError = "Error: broken decks";
    CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Error: broken decks", shadowOf(d).getMessage().toString());
    assertFalse(a.isFinishing());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(a.isFinishing());
  }

  @Test
  public void rotatingOrResumingTheCardScreenKeepsTheStartupError() {
    UApp.instance.startupError = "Error: broken decks";
    // No deck or card extras are passed, so only the error dialog is under test.
    ActivityController<CardActivity> c = Robolectric.buildActivity(CardActivity.class).setup();
    // From the system's configuration: the screen's own resources carry the app's locale, and a
    // locale change would recreate the screen instead of handing it the rotation.
    Configuration land = new Configuration(Resources.getSystem().getConfiguration());
    land.orientation = Configuration.ORIENTATION_LANDSCAPE;
    c.configurationChange(land);
    settle();
    // A full pause, stop and restart cycle after the rotation, after which the error dialog must
    // still be showing and the screen must not be finishing.
    c.pause().stop().restart().start().resume();
    settle();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertFalse(c.get().isFinishing());
  }
}
