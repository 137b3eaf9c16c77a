/*
 * Robolectric tests of the model layer that check storage and rendering through the shared
 * UApp.instance: card HTML for each side, own spreads and spread folders, deck XML rules, own deck
 * files, and card notes. Most tests change state and save it, then call reload() to rerun the
 * app's start-up so everything is read back from storage. After a reload the objects must be
 * fetched again from UApp.instance, because the old references are not what the reloaded stores
 * hold.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides the Android classes used here, such as Bitmap, on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

  /**
   * All card HTML in these tests is rendered in the standard display mode.
   */
  private static final Deck.DisplayMode STD = Deck.DisplayMode.STD;

  /** A new start of the app: decks, spreads, own spreads and folders read again from storage. */
  private static void reload() {
    UApp.instance.onCreate();
    // A non-null startupError means reading storage failed, so every check after a reload would
    // run against incomplete data.
    assertNull(UApp.instance.startupError);
  }

  private static String html(Deck deck, int card, Deck.SideStyle side) {
    return deck.getCardHtml(UApp.instance, card, STD, side);
  }

  @Test
  public void cardTextShowsNameAndTheMeaningOfEachSide() {
    // The asserts treat deck 1 as a built-in deck whose card 0 is the Ace of Wands.
    Deck deck = UApp.instance.deckStore.findDeckById(1);
    String up = html(deck, 0, Deck.SideStyle.NORMAL);
    assertTrue(up, up.contains("Ace of Wands") && up.contains("Inspiration, a new venture"));
    // The normal side must not carry the reversed meaning, so each side's text is chosen on its
    // own.
    assertFalse(up, up.contains("Delays"));
    assertTrue(html(deck, 0, Deck.SideStyle.REVERSED).contains("Delays, lack of motivation"));
  }

  @Test
  public void ownSpreadAndFoldersComeBackAfterReload() {
    SpreadManager sm = UApp.instance.spreadManager;
    SpreadTemplate own = sm.findSpreadById(4).copy(true);
    own.title = "Draft";
    // The spread now has two points, and only the second is changed, so getPoint(1) is what is
    // checked after the reload.
    SpreadTemplate.Marker m = own.addPoint();
    m.label = "Second";
    m.x = 2;
    // A rotation of 90 is expected to read back as isRotated().
    m.rotation = 90;
    own.store(null);
    SpreadManager.FolderNode folder = sm.root.addSubFolder();
    folder.name = "Work";
    // The stored spread is fetched from the listed spreads at position 4, so the folder holds the
    // listed object and not the local copy.
    SpreadTemplate ownListed = sm.getSpreadAt(4);
    sm.root.spreads.remove(ownListed);
    folder.spreads.add(ownListed);
    // Spread 2 goes to the front of the folder, so the folder's order is spread 2 and then the own
    // spread at index 1.
    sm.root.spreads.remove(sm.findSpreadById(2));
    folder.spreads.add(0, sm.findSpreadById(2));
    // Folders are saved before the second store, so the rename must reach the folder through the
    // listed copy being replaced in place.
    sm.saveFolders();
    own.title = "Mine"; // saved again: the listed copy is replaced where it is
    own.store(null);
    assertEquals("Mine", ((SpreadTemplate) folder.getItem(1)).title);

    reload();
    sm = UApp.instance.spreadManager;
    // Five spreads in all: the four the asserts treat as built in, plus the own spread at position
    // 4 with id 4.
    assertEquals(5, sm.getSpreadCount());
    SpreadTemplate back = sm.getSpreadAt(4);
    assertTrue(back.changed && back.userComposed);
    assertEquals("Mine", back.title);
    assertEquals(4, back.id);
    assertEquals(2, back.getPointCount());
    assertEquals("Second", back.getPoint(1).label);
    assertEquals(2, back.getPoint(1).x, 0);
    assertTrue(back.getPoint(1).isRotated());
    assertEquals(1, sm.root.subFolders.size());
    SpreadManager.FolderNode work = sm.root.subFolders.get(0);
    assertEquals("Work", work.name);
    assertSame(sm.findSpreadById(2), work.getItem(0));
    assertSame(back, work.getItem(1));
    assertEquals(4, sm.root.getCount()); // the folder and spreads 1, 3, 4
  }

  /**
   * Every call overwrites downloads/bad/deck.xml and loads it as "usr:bad", so the Deck returned
   * always reflects only the XML just passed.
   */
  private static Deck loadXml(String xml) throws Exception {
    File dir = new File(UApp.instance.getDownloadDir(), "bad");
    dir.mkdirs();
    OutputStream out = new FileOutputStream(new File(dir, "deck.xml"));
    out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes("UTF-8"));
    out.close();
    Deck deck = new Deck();
    deck.load("usr:bad", false);
    return deck;
  }

  @Test
  public void deckXmlBreakingARuleFailsTheLoad() throws Exception {
    // One valid suit holding one card, plus the closing tag; each bad case below breaks exactly
    // one rule around it.
    String cards = "<suit id=\"0\" name=\"S\">\n<card id=\"0\" name=\"A\"/>\n</suit>\n</deck>";
    String[][] bad = {
      {"no cards", "<deck id=\"9\" name=\"X\">\n</deck>"},
      {"suit id mismatch", "<deck id=\"9\" name=\"X\">\n" + cards.replace("suit id=\"0\"", "suit id=\"1\"")},
      {"card id mismatch", "<deck id=\"9\" name=\"X\">\n" + cards.replace("card id=\"0\"", "card id=\"1\"")},
      {"invalid attr", "<deck id=\"9\" name=\"X\">\n<attr title=\"T\"/>\n" + cards},
      {"invalid inherit id", "<deck id=\"9\" name=\"X\" inherit=\"99\">\n" + cards},
    };
    for (String[] b : bad) {
      try {
        loadXml(b[1]);
        fail("loaded: " + b[1]);
      } catch (Exception expected) {
        // The error message must begin with the case's label, e.g. "no cards" for a deck with no
        // suit.
        assertTrue(expected.getMessage(), expected.getMessage().startsWith(b[0]));
      }
    }
    // a text-format value loses its outer line breaks and keeps the inner one
    Deck ok = loadXml("<deck id=\"9\" name=\"X\" format=\"text\">\n<attr name=\"m\" title=\"M\"/>\n"
        + "<suit id=\"0\" name=\"S\">\n<card id=\"0\" name=\"A\">\n<m>\none\ntwo\n</m>\n</card>\n</suit>\n</deck>");
    assertEquals(1, ok.cardCount());
    String text = html(ok, 0, Deck.SideStyle.NORMAL);
    assertTrue(text, text.contains("<b>M: </b>one<br>two<br>"));
    // blank info and value texts, and a reference after an unnamed separator, load
    Deck blank = loadXml("<deck id=\"9\" name=\"X\" format=\"text\">\n<info> </info>\n<attr type=\"separator\"/>\n"
        + "<attr name=\"m\" title=\"M\"/>\n<attr name=\"r\" title=\"R\" ref=\"m\"/>\n"
        + "<suit id=\"0\" name=\"S\">\n<card id=\"0\" name=\"A\">\n<m>  </m>\n</card>\n</suit>\n</deck>");
    assertEquals("", blank.info);
    assertEquals(1, blank.cardCount());
    // a child deck's card shows the parent card it stands for
    Deck child = loadXml("<deck id=\"9\" name=\"X\" inherit=\"1\">\n<suit id=\"0\" name=\"S\">\n"
        + "<card id=\"0\" name=\"A\" inherit=\"5\"/>\n</suit>\n</deck>");
    // inherit="1" makes deck 1 the parent, and the card's inherit="5" makes it render the parent's
    // card 5, which the assert names as Six of Wands.
    assertSame(UApp.instance.deckStore.findDeckById(1), child.getParent());
    assertTrue(html(child, 0, Deck.SideStyle.NORMAL).contains("Six of Wands"));
  }

  @Test
  public void ownDeckFileRoundTrip() throws Exception {
    // Runs once for a full deck (id 1000, read back with 78 cards) and once for a minimal one (id
    // 1001, read back with 22).
    for (boolean minimal : new boolean[] {false, true}) {
      int id = minimal ? 1001 : 1000;
      Deck deck = new Deck();
      deck.init(id, Deck.deckDirName(id), 0, minimal);
      File img = new File(UApp.instance.getDownloadDir(), deck.dirName + "/img");
      img.mkdirs();
      OutputStream out = new FileOutputStream(new File(img, "00.jpg"));
      // A 60 x 90 image gives the aspect ratio of 90 / 60 = 1.5 that is checked after the reload.
      Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.close();
      deck.deckName = "Own " + id;
      deck.info = "made by me";
      deck.showFooter = false;
      deck.frameSize = -1;
      deck.card(3).setCustomName("Three");
      // A large selection index is stored to show it survives the round trip unchanged.
      deck.card(3).selectedIndex = 1000000;
      deck.suit(0).setTitle("Rods");
      // The minimal deck's choice is set on card 0, which the restore check below expects to name
      // that card The Emperor.
      deck.card(minimal ? 0 : 1).selectedIndex = 60;
      deck.setParent(UApp.instance.deckStore.findDeckById(1));
      assertTrue(deck.save());
    }
    reload();
    for (int id : new int[] {1000, 1001}) {
      Deck back = UApp.instance.deckStore.findDeckById(id);
      assertTrue(back.loaded && back.custom);
      assertEquals(id == 1001 ? 22 : 78, back.cardCount());
      assertEquals("Own " + id, back.deckName);
      assertEquals("made by me", back.info);
      assertFalse(back.showFooter);
      // showCardName is never set here, so it must read back as true for both decks.
      assertTrue(back.showCardName);
      assertEquals(-1, back.frameSize, 0);
      assertEquals("Three", back.card(3).getFullName());
      assertEquals(1000000, back.card(3).selectedIndex);
      assertEquals("Rods", back.suit(0).getOwnTitle());
      assertEquals(1, back.getParent().deckId);
      assertEquals(1.5f, back.getAspectRatio(), 0.01f);
    }
    // the editor's restore copies another deck's choices; the names follow them at once
    Deck copy = new Deck();
    copy.init(1002, Deck.deckDirName(1002), 0, true);
    // copyFrom takes deck 1001's choices, so card 0 and the custom-named card 3 must show the
    // copied names without a save or reload.
    copy.copyFrom(UApp.instance.deckStore.findDeckById(1001));
    assertEquals("The Emperor", copy.card(0).getFullName());
    assertEquals("Three", copy.card(3).getFullName());
  }

  @Test
  public void notesComeBackInTextAndBinaryForm() {
    // The lines starting with # check that note text which looks like markup comes back exactly as
    // written.
    String note = "line one\n#5 is ## not a header\n#6";
    // MIGRATE_STATE 1 stores notes as study_notes.txt and 0 as study_user.dat, per the file
    // checked below; each form gets the same save and reload cycle.
    for (int state : new int[] {1, 0}) {
      UApp.instance.putIntPref("MIGRATE_STATE", state);
      Deck deck = UApp.instance.deckStore.findDeckById(2);
      deck.card(0).description = note;
      deck.card(77).description = "last card";
      deck.saveNotes();
      File file = new File(UApp.instance.getMigratedDir(), state == 1 ? "study_notes.txt" : "study_user.dat");
      assertTrue(file.exists());
      reload();
      deck = UApp.instance.deckStore.findDeckById(2);
      assertEquals(note, deck.card(0).description);
      assertEquals("last card", deck.card(77).description);
      // A card that never had a note stays null rather than empty.
      assertNull(deck.card(1).description);

      // With one blank note and one null note, no card has a note left, so saving deletes the file
      // and the blank note does not come back.
      deck.card(0).description = " ";
      deck.card(77).description = null;
      deck.saveNotes();
      assertFalse(file.exists());
      reload();
      assertNull(UApp.instance.deckStore.findDeckById(2).card(0).description);
    }
  }
}
