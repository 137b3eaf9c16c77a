/*
 * Robolectric tests that use DecksActivity the way a user does, through list rows, context menus,
 * dialogs and the system folder picker, and then check DeckManager's state, the files under the
 * download folder and what is still there after the decks are loaded again. The helpers lay out
 * the decor view at 480x800 so the ListView has child rows, map each row back to its Deck through
 * the ViewHolder tag, and read the latest AlertDialog after idling the main looper. importDeck
 * chains the whole import flow: menu, confirmation, picker result, an optional card order
 * question, the base deck choice and the editor. All tests share UApp.instance and its deck store.
 */
package com.mimeno.utarot;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import java.io.File;
import java.io.FileOutputStream;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import res.Ids;
import res.Strings;

/** The decks screen as a user works it: list, select, download, delete, reorder, import, edit, info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecksScreenTest {

  @After
  public void tearDown() throws Exception {
    // The listener is static, so it is cleared to keep a finished test's activity from being
    // called later.
    DeckManager.listener = null;
    TestDecks.finishImageLoads();
  }

  static DeckManager store() {
    return UApp.instance.deckStore;
  }

  static String str(int id) {
    return UApp.instance.getString(id);
  }

  static Deck builtIn(String dir) {
    // Searches every deck by folder name and fails the test if none matches.
    for (Object o : store().getDecks()) if (((Deck) o).dirName.equals(dir)) return (Deck) o;
    throw new AssertionError(dir);
  }

  /** A fresh load of the decks, as UApp.onCreate does it. */
  static void restart() throws Exception {
    // The new DeckManager builds new Deck objects, so references held from before a restart no
    // longer match by identity; tests look decks up again by id.
    UApp.instance.deckStore = new DeckManager();
    UApp.instance.deckStore.loadDecks();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds. */
  static void waitFor(Callable<Boolean> cond) throws Exception {
    // Background threads run in real time while idle() runs whatever they post; the wait fails
    // after 30 seconds of real time.
    long end = System.currentTimeMillis() + 30000;
    while (!cond.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      idle();
      Thread.sleep(10);
    }
  }

  static DecksActivity start(boolean choose) {
    // When the extra is true, tapping a row selects that deck and finishes with a result, as the
    // first test shows.
    Intent i = new Intent(UApp.instance, DecksActivity.class).putExtra("com.mimeno.utarot.choose_deck", choose);
    return Robolectric.buildActivity(DecksActivity.class, i).setup().get();
  }

  static ListView list(DecksActivity a) {
    View d = a.getWindow().getDecorView();
    // The exact measure and layout pass makes the ListView create its rows; only rows that fit in
    // the 800 pixels exist as children.
    d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    d.layout(0, 0, 480, 800);
    return a.findViewById(R.id.deck_list);
  }

  static Deck deckOf(View row) {
    return ((DecksActivity.DeckListAdapter.ViewHolder) row.getTag()).deck;
  }

  /** The list row now showing this deck, after a layout pass. */
  static View row(DecksActivity a, Deck deck) {
    ListView l = list(a);
    // Compares by identity, so a Deck object from before a restart finds no row.
    for (int i = 0; i < l.getChildCount(); i++) if (deckOf(l.getChildAt(i)) == deck) return l.getChildAt(i);
    throw new AssertionError("no row for " + deck.deckName);
  }

  static int vis(DecksActivity a, Deck deck, int id) {
    return row(a, deck).findViewById(id).getVisibility();
  }

  static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  static boolean hasPreview(View row) {
    // Previews load asynchronously, so a row counts as having one only once its drawable carries a
    // bitmap.
    Object d = ((ImageView) row.findViewById(R.id.preview)).getDrawable();
    return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
  }

  static void click(DecksActivity a, Deck deck, int viewId) {
    row(a, deck).findViewById(viewId).performClick();
    idle();
  }

  static AlertDialog dialog() {
    // Idles first so that a dialog shown by posted work is already the latest.
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void press(int which) {
    dialog().getButton(which).performClick();
    idle();
  }

  /** Opens the deck's menu from its row; picks the item if shown, else closes the menu. */
  static boolean menu(DecksActivity a, Deck deck, int itemId) {
    // The menu is an AlertDialog list whose adapter items are MenuItems, and items that do not
    // apply are left out. When the item is missing, the dialog is dismissed so the next call reads
    // a new one, and the method returns false.
    click(a, deck, R.id.context_btn);
    AlertDialog d = dialog();
    for (int i = 0; i < d.getListView().getCount(); i++) {
      if (((MenuItem) d.getListView().getAdapter().getItem(i)).getItemId() == itemId) {
        shadowOf(d).clickOnItem(i);
        idle();
        return true;
      }
    }
    d.dismiss();
    idle();
    return false;
  }

  /** Small solid-colour card images under these names, in a new folder. */
  static File folder(String name, String... files) throws Exception {
    File dir = new File(UApp.instance.getCacheDir(), name);
    dir.mkdirs();
    int n = 0;
    for (String f : files) {
      Bitmap b = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
      // The colour changes with n so each file has different bytes, which lets assertSameFile tell
      // the sources apart; n=1 gives rgb(3, 47, 252).
      b.eraseColor(Color.rgb(n * 3 % 256, n * 47 % 256, 255 - n * 3 % 256));
      n++;
      try (FileOutputStream out = new FileOutputStream(new File(dir, f))) {
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
    }
    return dir;
  }

  static String[] numbered(int from, int count) {
    String[] names = new String[count];
    // Two digits with Locale.US: numbered(1, 3) gives 01.jpg, 02.jpg and 03.jpg.
    for (int i = 0; i < count; i++) names[i] = String.format(Locale.US, "%02d.jpg", from + i);
    return names;
  }

  static String[] suitNamed(boolean suits, int trumps, String... more) {
    List<String> names = new ArrayList<>();
    // There are 14 ranks for each of the four suits; i / 14 picks the suit, ranks 0 to 9 become 01
    // to 10, and ranks 10 to 13 take DeckManager.ranks. Tracing i = 24 gives suit index 1 with
    // ranks[0], which the import test names cups_page.jpg.
    for (int i = 0; suits && i < 56; i++) {
      int rank = i % 14;
      names.add(DeckManager.suits[i / 14] + "_" + (rank < 10 ? String.format(Locale.US, "%02d", rank + 1) : DeckManager.ranks[rank - 10]) + ".jpg");
    }
    // Trumps follow the suits as trumps_01 and onward, and any extra names are added as they are.
    for (int i = 1; i <= trumps; i++) names.add(String.format(Locale.US, "trumps_%02d.jpg", i));
    names.addAll(Arrays.asList(more));
    return names.toArray(new String[0]);
  }

  /** Import menu, confirm, and the system folder picker answering with this folder. */
  static void pickFolder(DecksActivity a, File dir) {
    pickFolder(a, Uri.fromFile(dir));
  }

  static void pickFolder(DecksActivity a, Uri dir) {
    // Uses the import menu item and the confirmation, then answers the picker's request with
    // RESULT_OK and the folder Uri as data.
    assertTrue(shadowOf(a).clickMenuItem(R.id.action_import_deck));
    press(BUTTON_POSITIVE);
    Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, open.getAction());
    shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(dir));
    idle();
  }

  /** The whole import: order item (-1: none asked), parent item, editor (folder name) closed with OK. */
  static Deck importDeck(DecksActivity a, File dir, int order, int parentItem) throws Exception {
    // The new deck is expected at the index equal to the old deck count, so the old count is kept.
    int before = store().getDeckCount();
    pickFolder(a, dir);
    // The card order question appears only for some layouts, such as 78 numbered files; the item
    // picked decides how numbers map to cards.
    if (order >= 0) {
      assertEquals(str(Strings.card_order), shadowOf(dialog()).getTitle().toString());
      shadowOf(dialog()).clickOnItem(order);
    }
    // A ProgressDialog is the latest dialog while the files are copied; the wait ends when a
    // shown, non-progress dialog replaces it, which is the base deck chooser.
    waitFor(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing());
    assertEquals(str(Strings.choose_base_deck), shadowOf(dialog()).getTitle().toString());
    shadowOf(dialog()).clickOnItem(parentItem);
    // The editor opens with the folder name filled in as the deck name.
    assertEquals(dir.getName(), text(dialog().getWindow().getDecorView(), Ids.edit_deck_name));
    press(BUTTON_POSITIVE);
    assertEquals(before + 1, store().getDeckCount());
    return store().getDeckAt(before);
  }

  static int[] visibleIds() {
    // Deck ids in display order, limited to the visible decks.
    int[] ids = new int[store().countVisibleDecks()];
    for (int i = 0; i < ids.length; i++) ids[i] = store().getDeckByOrder(i).deckId;
    return ids;
  }

  /** Chooses a spinner item as a tap does: the selection is reported on the next layout. */
  static void select(AlertDialog ed, Spinner spin, int item) {
    // setSelection alone does not report the change; a measure and layout pass, with a height
    // large enough for every field, followed by idling delivers it so the editor reacts.
    spin.setSelection(item);
    ed.getWindow().getDecorView().measure(0, 0);
    ed.getWindow().getDecorView().layout(0, 0, 480, 4000);
    idle();
  }

  static void assertSameFile(File dir, String src, Deck deck, String dest) throws Exception {
    // Compares the source image's bytes with the file the import wrote under <dirName>/img in the
    // download folder.
    assertArrayEquals(src + " -> " + dest, Files.readAllBytes(new File(dir, src).toPath()),
        Files.readAllBytes(new File(UApp.instance.getDownloadDir(), deck.dirName + "/img/" + dest).toPath()));
  }

  // ---- 1. list and select

  @Test
  public void listShowsLoadedFirstWithPreviewsAndSizesAndTapSelects() throws Exception {
    Deck classic = builtIn("classic"), study = builtIn("study");
    // Only study is loaded here, so it must be listed above classic.
    assertEquals(0, TestDecks.download(study));
    ActivityController<DecksActivity> controller = Robolectric.buildActivity(DecksActivity.class).setup();
    DecksActivity a = controller.get();
    assertSame(study, deckOf(list(a).getChildAt(0)));
    assertSame(classic, deckOf(list(a).getChildAt(1)));
    // A deck that is not loaded shows its download size on the info line.
    assertEquals("731 KB download", text(row(a, classic), R.id.deck_info));
    waitFor(() -> hasPreview(row(a, classic)) && hasPreview(row(a, study)));
    // Pause and resume must keep the previews that have already loaded.
    controller.pause().resume();
    assertTrue(hasPreview(row(a, classic)));

    assertEquals(0, TestDecks.download(classic));
    // In chooser mode, a tap selects the deck, stores cur_deck_id, and finishes with RESULT_OK and
    // the deck_changed extra.
    DecksActivity chooser = start(true);
    row(chooser, classic).performClick();
    assertSame(classic, store().getSelectedDeck());
    assertEquals(classic.deckId, UApp.instance.getIntPref("cur_deck_id", -1));
    assertTrue(chooser.isFinishing() && shadowOf(chooser).getResultCode() == Activity.RESULT_OK);
    assertTrue(shadowOf(chooser).getResultIntent().getBooleanExtra("com.mimeno.utarot.deck_changed", false));
  }

  // ---- 2. download

  @Test
  public void loadButtonDownloadsWithMovingProgressThenDeckIsListedAsLoaded() throws Exception {
    Deck classic = builtIn("classic");
    DecksActivity a = start(false);
    row(a, classic).findViewById(R.id.load_deck).performClick();
    ProgressBar bar = row(a, classic).findViewById(R.id.progress_bar);
    assertEquals(VISIBLE, bar.getVisibility());
    assertEquals(VISIBLE, vis(a, classic, R.id.btn_cancel_download));
    TreeSet<Integer> seen = new TreeSet<>();
    long end = System.currentTimeMillis() + 30000;
    while (!classic.loaded && System.currentTimeMillis() < end) {
      // Runs the looper one task at a time so the bar can be sampled between updates, and sleeps 2
      // ms when the looper is idle to let the download thread work.
      if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
      else shadowOf(Looper.getMainLooper()).runOneTask();
      if (!bar.isIndeterminate()) seen.add(bar.getProgress());
    }
    assertTrue(classic.loaded && classic.isInstalled());
    // subSet(1, 100) keeps values from 1 to 99, so at least two distinct values in between prove
    // the bar moved.
    assertTrue("progress seen: " + seen, seen.subSet(1, 100).size() >= 2);
    assertEquals(GONE, vis(a, classic, R.id.info));
    assertEquals(VISIBLE, vis(a, classic, R.id.cards_btn));
    // Once loaded, classic moves to the top of the list.
    assertSame(classic, deckOf(list(a).getChildAt(0)));
  }

  /** A deck server that sends headers and a few bytes, then stalls until closed. */
  static ServerSocket stalledServer() throws Exception {
    // Port 0 takes any free port, with a backlog of 5, on loopback only. The server promises
    // 200000 bytes but sends ten, reads the request once, and keeps the socket open until the
    // try-with-resources closes the server, so the download can never finish.
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket s = server.accept()) {
        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 200000\r\n\r\n0123456789".getBytes());
        s.getOutputStream().flush();
        s.getInputStream().read(new byte[4096]);
        while (!server.isClosed()) Thread.sleep(20);
      } catch (Exception e) {
      }
    }).start();
    return server;
  }

  @Test
  public void cancelStopsTheDownloadAndVipDeckAsksForVip() throws Exception {
    Deck classic = builtIn("classic"), study = builtIn("study");
    try (ServerSocket server = stalledServer()) {
      // mirrorUrls sends the classic download to the stalled server.
      classic.mirrorUrls = new String[] {"http://127.0.0.1:" + server.getLocalPort() + "/classic.zip"};
      DecksActivity a = start(false);
      click(a, classic, R.id.load_deck);
      // Waits 300 ms of real time so the download connects before it is cancelled.
      Thread.sleep(300);
      click(a, classic, R.id.btn_cancel_download);
      // A cancelled download ends with a null download field and no classic folder on disk.
      waitFor(() -> classic.download == null);
      assertFalse(classic.loaded || classic.isInstalled());
      assertFalse(new File(UApp.instance.getDownloadDir(), "classic").exists());
      assertEquals(VISIBLE, vis(a, classic, R.id.load_deck));
      assertEquals(GONE, vis(a, classic, R.id.progress_bar));

      // With flagR set, the row shows not_available in place of the load button, and tapping it
      // asks for VIP without starting a download.
      study.flagR = true;
      a.finish();
      // A new activity is started so its rows are built with the changed flag.
      a = start(false);
      assertEquals(VISIBLE, vis(a, study, R.id.not_available));
      assertNotEquals(VISIBLE, vis(a, study, R.id.load_deck));
      click(a, study, R.id.not_available);
      assertEquals(str(R.string.get_vip), shadowOf(dialog()).getTitle().toString());
      assertNull(study.download);
    }
  }

  // ---- 3. delete

  @Test
  public void deleteUnloadsABuiltInDeckAndRemovesACustomDeckWithFolderAndNotes() throws Exception {
    Deck classic = TestDecks.installFirst();
    DecksActivity a = start(false);
    // 22 numbered files: no order question (-1) and base deck item 2.
    Deck custom = importDeck(a, folder("Mine", numbered(0, 22)), -1, 2);
    custom.card(0).description = "my note";
    // saveNotes writes <dirName>_notes.txt into the migrated folder, which deleting the deck must
    // remove.
    custom.saveNotes();
    File notes = new File(UApp.instance.getMigratedDir(), custom.dirName + "_notes.txt");
    File dir = new File(UApp.instance.getDownloadDir(), custom.dirName);
    assertTrue(notes.exists() && dir.isDirectory());

    // Deleting a built-in deck only unloads it: its files go, but the row stays with a load
    // button.
    assertTrue(menu(a, classic, R.id.action_delete_deck));
    press(BUTTON_POSITIVE);
    assertFalse(classic.loaded || classic.isInstalled());
    assertFalse(new File(UApp.instance.getDownloadDir(), "classic").exists());
    assertEquals(VISIBLE, vis(a, classic, R.id.load_deck));

    assertTrue(menu(a, custom, R.id.action_delete_deck));
    press(BUTTON_POSITIVE);
    assertNull(store().findDeckById(custom.deckId));
    assertFalse(notes.exists() || dir.exists());
    assertEquals(2, list(a).getChildCount());
    // Reloading checks that both deletions were saved.
    restart();
    assertNull(store().findDeckById(custom.deckId));
    assertFalse(store().findDeckById(classic.deckId).loaded);
  }

  // ---- 4. reorder

  @Test
  public void moveItemsReorderTheDecksAndTheOrderSurvivesARestart() throws Exception {
    Deck classic = TestDecks.installFirst(), study = builtIn("study");
    assertEquals(0, TestDecks.download(study));
    DecksActivity a = start(false);
    Deck custom = importDeck(a, folder("Mine", numbered(0, 22)), -1, 2);
    // The asserts below show that classic has id 1 and study has id 2; the imported deck is
    // appended after them.
    assertArrayEquals(new int[] {1, 2, custom.deckId}, visibleIds());
    // The first deck has no up or first item and the last has no down or last item; || stops
    // early, so both calls are needed to return false.
    assertFalse(menu(a, classic, R.id.action_move_deck_up) || menu(a, classic, R.id.action_move_deck_first));
    assertFalse(menu(a, custom, R.id.action_move_deck_down) || menu(a, custom, R.id.action_move_deck_last));

    // Trace: first gives {c, 1, 2}, down gives {1, c, 2}, classic last gives {c, 2, 1}, and study
    // up gives {2, c, 1}.
    assertTrue(menu(a, custom, R.id.action_move_deck_first));
    assertArrayEquals(new int[] {custom.deckId, 1, 2}, visibleIds());
    assertTrue(menu(a, custom, R.id.action_move_deck_down));
    assertArrayEquals(new int[] {1, custom.deckId, 2}, visibleIds());
    assertTrue(menu(a, classic, R.id.action_move_deck_last));
    assertArrayEquals(new int[] {custom.deckId, 2, 1}, visibleIds());
    assertTrue(menu(a, study, R.id.action_move_deck_up));
    assertArrayEquals(new int[] {2, custom.deckId, 1}, visibleIds());
    assertSame(study, deckOf(list(a).getChildAt(0)));
    restart();
    assertArrayEquals(new int[] {2, custom.deckId, 1}, visibleIds());
  }

  // ---- 5. import

  @Test
  public void importedFolderBecomesACustomDeckWhoseCardsOpen() throws Exception {
    TestDecks.installFirst();
    DecksActivity a = start(false);
    // A folder whose only file is readme.jpeg, and the content tree Uri below, both end in the
    // no_card_images message rather than an import.
    pickFolder(a, folder("empty", "readme.jpeg"));
    assertEquals(str(Strings.no_card_images), shadowOf(dialog()).getMessage().toString());
    pickFolder(a, Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3ADeck"));
    assertEquals(str(Strings.no_card_images), shadowOf(dialog()).getMessage().toString());

    File dir = folder("My Deck", numbered(0, 78));
    // With 78 numbered files, order item 0 sends 22.jpg to card 00 and 00.jpg to card 56. Cards
    // from 56 up hold the trumps (trumps_01 lands on 56 further down), so the first 22 source
    // files become trumps and 22 to 77 become cards 00 to 55.
    Deck deck = importDeck(a, dir, 0, 0);
    assertEquals(str(R.string.alert_deck_imported), ShadowToast.getTextOfLatestToast());
    assertTrue(deck.custom && deck.loaded);
    assertEquals(78, deck.cardCount());
    assertSame(builtIn("classic"), deck.getParent());
    assertSameFile(dir, "22.jpg", deck, "00.jpg");
    assertSameFile(dir, "00.jpg", deck, "56.jpg");
    assertEquals("My Deck", text(row(a, deck), R.id.deck_name));
    waitFor(() -> hasPreview(row(a, deck)));

    click(a, deck, R.id.cards_btn);
    // The cards button starts CardsActivity with EXTRA_DECK set to the deck id, and the grid it
    // builds holds all 78 cards.
    Intent cards = shadowOf(a).getNextStartedActivity();
    assertEquals(CardsActivity.class.getName(), cards.getComponent().getClassName());
    assertEquals(deck.deckId, cards.getIntExtra(CardActivity.EXTRA_DECK, -1));
    CardsActivity gallery = Robolectric.buildActivity(CardsActivity.class, cards).setup().get();
    assertFalse(gallery.isFinishing());
    assertEquals(78, ((AbsListView) gallery.findViewById(R.id.cardgrid)).getAdapter().getCount());
  }

  // ---- 6. edit and restore

  @Test
  public void editorChangesSurviveARestartAndRestoreCopiesAnotherDeck() throws Exception {
    DecksActivity a = start(false);
    UApp.instance.billing.setVip(true);
    Deck deck = importDeck(a, folder("Full", suitNamed(true, 22)), -1, 0);
    assertTrue(menu(a, deck, R.id.action_edit_deck));
    AlertDialog ed = dialog();
    ((TextView) ed.findViewById(Ids.edit_deck_name)).setText("Renamed");
    ((TextView) ed.findViewById(Ids.edit_deck_info)).setText("About it");
    ((CheckBox) ed.findViewById(Ids.cb_frame)).setChecked(false);
    ((CheckBox) ed.findViewById(Ids.cb_card_info)).setChecked(false);
    // The numbered views are the editor's generated fields. The asserts after the restart show
    // what they set: id 1 the first suit's title, 9 a low card name, 23 card 56's name, and 24
    // card 56's base card spinner.
    ViewGroup fields = ed.findViewById(Ids.field_container);
    ((TextView) fields.findViewById(1)).setText("Rods");
    ((TextView) fields.findViewById(9)).setText("One");
    ((TextView) fields.findViewById(23)).setText("The Beginner");
    Spinner spin = fields.findViewById(24);
    // Item 2 is the spinner's default; items from 2 up map to base card 56 plus (item - 2), so
    // item 5 links card 56 to base card 59.
    assertEquals(2, spin.getSelectedItemPosition());
    select(ed, spin, 5);
    press(BUTTON_POSITIVE);
    assertEquals("Renamed", text(row(a, deck), R.id.deck_name));

    restart();
    Deck d = store().findDeckById(deck.deckId);
    assertEquals("Renamed", d.deckName);
    assertEquals("About it", d.info);
    // The unchecked frame box gives a negative frameSize and the unchecked card info box clears
    // showCardName; showSuitName stays true.
    assertTrue(d.frameSize < 0 && !d.showCardName && d.showSuitName);
    assertEquals("Rods", d.suit(0).getOwnTitle());
    assertEquals("One", d.getLowCardName(0));
    assertEquals("The Beginner", d.card(56).getCustomName());
    assertEquals(59, d.card(56).linkedIndex);

    a.finish();
    a = start(false);
    Deck other = importDeck(a, folder("Small", numbered(0, 22)), -1, 2);
    assertTrue(menu(a, other, R.id.action_edit_deck));
    ed = dialog();
    // Copy offers only "Renamed" here. Picking it and confirming loads its settings into the open
    // editor: frame off and classic as the base deck, while the name stays "Small". Card 0 of this
    // 22-card deck takes the name and link that card 56 had there.
    ed.findViewById(Ids.btn_copy_deck).performClick();
    assertArrayEquals(new CharSequence[] {"Renamed"}, shadowOf(dialog()).getItems());
    shadowOf(dialog()).clickOnItem(0);
    press(BUTTON_POSITIVE);
    assertFalse(((CheckBox) ed.findViewById(Ids.cb_frame)).isChecked());
    assertEquals(builtIn("classic").deckName, text(ed.getWindow().getDecorView(), Ids.btn_base_deck));
    ed.getButton(BUTTON_POSITIVE).performClick();
    idle();
    restart();
    Deck o = store().findDeckById(other.deckId);
    assertEquals("Small", o.deckName);
    assertFalse(o.showCardName);
    assertEquals("The Beginner", o.card(0).getCustomName());
    assertEquals(59, o.card(0).linkedIndex);
  }

  @Test
  public void customCardShowsItsBaseCardsTextsAndTheEditorsBoxesHideThem() throws Exception {
    UApp.instance.billing.setVip(true);
    DecksActivity a = start(false);
    Deck deck = importDeck(a, folder("OnClassic", suitNamed(true, 22)), -1, 0);
    // Card 0 of a suit-named deck shows the two texts asserted here, taken from its base deck
    // classic.
    String ace = CardScreensTest.info(Robolectric.buildActivity(CardActivity.class, CardScreensTest.cardIntent(CardActivity.class, deck, 0)).setup().get());
    assertTrue(ace, ace.contains("Energy, creativity, will.") && ace.contains("Inspiration, a new venture, a spark."));
    assertTrue(menu(a, deck, R.id.action_edit_deck));
    AlertDialog ed = dialog();
    select(ed, (Spinner) ed.findViewById(Ids.field_container).findViewById(24), 5);
    ((CheckBox) ed.findViewById(Ids.cb_card_info)).setChecked(false);
    press(BUTTON_POSITIVE);
    restart();
    Deck d = store().findDeckById(deck.deckId);
    String empress = CardScreensTest.info(Robolectric.buildActivity(CardActivity.class, CardScreensTest.cardIntent(CardActivity.class, d, 56)).setup().get());
    assertTrue(empress, empress.contains("Dependence, creative block.") && !empress.contains("Life lessons"));
    d.showSuitName = false;
    empress = CardScreensTest.info(Robolectric.buildActivity(CardActivity.class, CardScreensTest.cardIntent(CardActivity.class, d, 56)).setup().get());
    assertFalse(empress, empress.contains("Dependence"));
  }

  // ---- 7. info

  @Test
  public void infoShowsTheDescription() throws Exception {
    Deck classic = TestDecks.installFirst();
    DecksActivity a = start(false);
    click(a, classic, R.id.deck_info_btn);
    assertEquals(classic.info, shadowOf(dialog()).getMessage().toString());
    assertEquals(classic.deckName, shadowOf(dialog()).getTitle().toString());
  }

  @Test
  public void startupErrorShowsItsDialogAndTheScreenSurvivesAResume() {
    // A non-null startupError shows its message when the screen opens; after a resume the dialog
    // must still be shown and the activity not finishing.
    UApp.instance.startupError = "Error: broken decks";
    ActivityController<DecksActivity> c = Robolectric.buildActivity(DecksActivity.class).setup();
    assertEquals("Error: broken decks", shadowOf(dialog()).getMessage().toString());
    c.pause().resume();
    assertTrue(dialog().isShowing());
    assertFalse(c.get().isFinishing());
  }

  // ---- the rules these rest on

  @Test
  public void importDetectsTheFileLayoutAndPlacesEveryImage() throws Exception {
    UApp.instance.billing.setVip(true);
    DecksActivity a = start(false);
    // Numbering that starts at 01 is shifted so 01.jpg becomes card 00.
    File dir = folder("from1", numbered(1, 22));
    Deck d = importDeck(a, dir, -1, 2);
    assertEquals(22, d.cardCount());
    assertSameFile(dir, "01.jpg", d, "00.jpg");

    // Unpadded names 0.jpg to 21.jpg keep their numbers, and back.jpg is stored as bk.jpg.
    String[] plain = new String[23];
    for (int i = 0; i < 22; i++) plain[i] = i + ".jpg";
    plain[22] = "back.jpg";
    d = importDeck(a, dir = folder("plain", plain), -1, 2);
    assertEquals(22, d.cardCount());
    assertSameFile(dir, "21.jpg", d, "21.jpg");
    assertSameFile(dir, "back.jpg", d, "bk.jpg");

    // With order item 1 the 78 numbered files map one to one, so 56.jpg stays card 56, unlike item
    // 0 above.
    d = importDeck(a, dir = folder("minorsFirst", numbered(0, 78)), 1, 2);
    assertSameFile(dir, "56.jpg", d, "56.jpg");

    // Full suits, 22 trumps and two back images give 78 cards: cups_page is suit 1, rank 10, which
    // makes card 14 + 10 = 24, and trumps_01 is card 56.
    d = importDeck(a, dir = folder("suits", suitNamed(true, 22, "bk.jpg", "back.jpg")), -1, 2);
    assertEquals(78, d.cardCount());
    assertSameFile(dir, "cups_page.jpg", d, "24.jpg");
    assertSameFile(dir, "trumps_01.jpg", d, "56.jpg");
    assertSameFile(dir, "bk.jpg", d, "bk.jpg");

    // With trumps only, the 21 files become cards 00 to 20.
    d = importDeck(a, dir = folder("trumps", suitNamed(false, 21)), -1, 2);
    assertEquals(21, d.cardCount());
    assertSameFile(dir, "trumps_21.jpg", d, "20.jpg");

    assertEquals(56, importDeck(a, folder("wands", suitNamed(true, 0)), -1, 2).cardCount());

    // Numbering that starts at 56 is shifted so 56.jpg becomes card 00.
    d = importDeck(a, dir = folder("from56", numbered(56, 22)), -1, 2);
    assertEquals(22, d.cardCount());
    assertSameFile(dir, "56.jpg", d, "00.jpg");

    // The default locale is JVM-wide, so Arabic is set only around this import and restored in
    // finally.
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.forLanguageTag("ar"));
    try {
      assertEquals(22, importDeck(a, folder("arabic", numbered(0, 22)), -1, 2).cardCount());
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void visibleOrderPutsLoadedDecksFirstHidesRemovedOnesAndKeepsTheSavedOrder() throws Exception {
    Deck study = builtIn("study");
    // A hidden deck gets no row while it is not loaded; once downloaded it is listed even though
    // hidden is still true.
    study.hidden = true;
    DecksActivity a = start(false);
    assertEquals(1, list(a).getChildCount());
    assertEquals(0, TestDecks.download(study));
    a.finish();
    a = start(false);
    assertArrayEquals(new int[] {2, 1}, visibleIds());
    assertEquals(2, list(a).getChildCount());
    study.hidden = false;

    UApp.instance.billing.setVip(true);
    Deck one = importDeck(a, folder("One", numbered(0, 22)), -1, 2);
    assertTrue(menu(a, one, R.id.action_move_deck_first));
    Deck two = importDeck(a, folder("Two", numbered(0, 22)), -1, 2);
    // Loaded decks come first in saved order (one, study, two), and classic, which is not loaded
    // here, comes last.
    assertArrayEquals(new int[] {one.deckId, 2, two.deckId, 1}, visibleIds());
    restart();
    assertArrayEquals(new int[] {one.deckId, 2, two.deckId, 1}, visibleIds());
    // Deleting one deck leaves the others in their saved order after the reload.
    store().deleteDeck(store().findDeckById(one.deckId));
    restart();
    assertArrayEquals(new int[] {2, two.deckId, 1}, visibleIds());
  }

  @Test
  public void parentCardSpinnerMapsItemsToParentCards() throws Exception {
    Deck classic = builtIn("classic");
    DecksActivity a = start(false);
    Deck deck = importDeck(a, folder("Trumps", numbered(0, 22)), -1, 0);
    assertTrue(menu(a, deck, R.id.action_edit_deck));
    AlertDialog ed = dialog();
    // In the 22-card editor, view id 2 is card 0's spinner: 24 items, with items 2 to 23 mapping
    // to base cards 56 to 77, so item 23 links card 77.
    Spinner spin = ed.findViewById(2);
    assertEquals(24, spin.getCount());
    assertEquals(2, spin.getSelectedItemPosition());
    select(ed, spin, 23);
    assertEquals(77, deck.card(0).linkedIndex);
    // The hint of the name field with id 1 shows "0. " followed by the linked base card's full
    // name.
    assertEquals("0. " + classic.card(77).getFullName(), ((TextView) ed.findViewById(1)).getHint().toString());
    select(ed, spin, 1);
    // Item 1 sets selectedIndex to 1000000; item 0 does not stay selected and the spinner returns
    // to item 2.
    assertEquals(1000000, deck.card(0).selectedIndex);
    select(ed, spin, 0);
    assertEquals(2, spin.getSelectedItemPosition());
    select(ed, spin, 3);
    select(ed, spin, 2);
    // Going back to item 2 after item 3 gives selectedIndex -1 and the default link 56.
    assertEquals(-1, deck.card(0).selectedIndex);
    assertEquals(56, deck.card(0).linkedIndex);
  }
}
