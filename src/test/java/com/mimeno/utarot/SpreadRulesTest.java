/*
 * Checks spreads that carry a significator and extra cards. It saves them to a file and reads them
 * back, sends them through an import link, moves them to another deck, places the extra cards
 * around the layout, and deals by the use_arcana preference. Before each test, setUp installs the
 * first built-in deck through TestDecks. After each test, the app's image pool is drained.
 * reading(own) builds the shared reading, either on built-in layout 3 or on an own copy of layout
 * 4, and assertSameReading compares two readings field by field.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;

import android.net.Uri;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpreadRulesTest {

  /**
   * Installed and selected again before each test.
   */
  Deck deck;

  @After
  public void finishImageLoads() throws Exception {
    // Waits for the image loads a test leaves running; the reason is given in TestDecks.
    TestDecks.finishImageLoads();
  }

  @Before
  public void setUp() {
    deck = TestDecks.installFirst();
  }

  /** Past-Present-Future (built-in, with a significator position) or an own layout, dealt with a significator and two extras. */
  Spread reading(boolean own) {
    SpreadTemplate t = UApp.instance.spreadManager.findSpreadById(own ? 4 : 3);
    if (own) {
      // The own layout starts as a copy of template 4, whose title later tests compare against.
      t = t.copy(false);
      t.title = "Own";
      for (int i = 0; i < 3; i++) {
        SpreadTemplate.Marker m = t.addPoint();
        m.x = i;
        m.y = 1;
        m.label = "P" + i;
        // Only P1 gets a comment, because assertSameReading compares the comment of point 1.
        m.comment = i == 1 ? "middle" : null;
        m.rotation = i == 2 ? 90 : 0;
      }
      t.ensureOrigin();
      t.origin.x = 1;
      t.computeBounds();
      t.timestamp = 1;
      t.store(null); // an own template is stored, then read back as the list holds it
      // The stored own template is expected at index 4, right after the four built-in spreads that
      // StartupTest counts.
      t = UApp.instance.spreadManager.getSpreadAt(4);
    }
    Spread s = new Spread();
    s.setup(t, deck.deckId, true);
    // Cards are dealt in a known order: the significator 40 comes first in getCardAt order, then
    // 60, 3 and 77, then the extras 12 and 13, as deckChangeMovesSignificatorAndExtrasToo lists
    // them.
    s.addCard(60, false);
    s.addCard(3, true);
    s.addCard(77, false);
    s.addSignificator(40);
    s.addExtraCard(12, true);
    s.addExtraCard(13, false);
    s.name = "N";
    s.comment = "C";
    return s;
  }

  /**
   * Cards are compared index by index, positions within 0.001, and the deck by identity, so a
   * reading read back must resolve the same Deck object.
   */
  static void assertSameReading(Spread a, Spread b) {
    assertEquals(a.getCardCount(), b.getCardCount());
    for (int i = 0; i < a.getCardCount(); i++) {
      Spread.Card x = a.getCardAt(i), y = b.getCardAt(i);
      assertEquals(x.cardId, y.cardId);
      assertEquals(x.reversed, y.reversed);
      assertEquals(x.position.label, y.position.label);
      assertEquals(x.position.x, y.position.x, 0.001f);
      assertEquals(x.position.y, y.position.y, 0.001f);
      assertEquals(x.position.rotation, y.position.rotation, 0.001f);
    }
    assertEquals(a.getExtraCount(), b.getExtraCount());
    assertEquals(a.layout.title, b.layout.title);
    assertEquals(a.layout.getPoint(1).comment, b.layout.getPoint(1).comment);
    assertEquals(a.name, b.name);
    assertEquals(a.comment, b.comment);
    assertSame(a.deck, b.deck);
  }

  @Test
  public void spreadFileKeepsSignificatorExtrasAndOwnLayout() throws Exception {
    for (boolean own : new boolean[] {false, true}) {
      Spread s = reading(own);
      assertTrue(s.saveToFile(UApp.instance));
      Spread back = new Spread();
      // A non-null result means the file was read; the read-back reading must also be marked
      // saved.
      assertNotNull(back.loadFromFile(s.fileName()));
      assertSameReading(s, back);
      assertTrue(back.saved);
      // The file is removed so the second pass and later tests start without it.
      Spread.deleteFile(s.fileName());
    }
  }

  @Test
  public void importLinkKeepsSignificatorExtrasAndOwnLayout() throws Exception {
    for (boolean own : new boolean[] {false, true}) {
      Spread s = reading(own);
      Uri link = Uri.parse(s.buildImportUrl());
      assertTrue(Spread.isImportUri(link));
      Spread back = new Spread();
      // importFromUri rebuilds the whole reading from the link's query alone.
      back.importFromUri(link);
      assertSameReading(s, back);
    }
    // an own layout that keeps the built-in title sends no title, and the import keeps it
    Spread s = reading(true);
    // Setting the title to template 4's title means the link carries no title, and the import
    // fills in "Your Own Spread" again.
    s.layout.title = UApp.instance.spreadManager.findSpreadById(4).title;
    Spread back = new Spread();
    back.importFromUri(Uri.parse(s.buildImportUrl()));
    assertEquals("Your Own Spread", back.layout.title);
    // a built-in layout must get one card per position
    String bad = reading(false).buildImportUrl().replace("n=3", "n=2");
    try {
      new Spread().importFromUri(Uri.parse(bad));
      fail();
    } catch (Exception e) {
      assertEquals("csz mismatch", e.getMessage());
    }
  }

  @Test
  public void deckChangeMovesSignificatorAndExtrasToo() throws Exception {
    Deck mine = DecksScreenTest.importDeck(DecksScreenTest.start(false), DecksScreenTest.folder("Mine", DecksScreenTest.numbered(0, 22)), -1, 2);
    Spread s = reading(false);
    s.setDeck(mine);
    for (int i = 0; i < s.getCardCount(); i++) {
      // The expected ids follow getCardAt order (significator, three cards, two extras), each
      // mapped through what the new deck resolves for the same card of the old deck.
      assertEquals(mine.resolveCardOrFirst(deck.card(new int[] {40, 60, 3, 77, 12, 13}[i])).cardIndex, s.getCardAt(i).cardId);
    }
  }

  @Test
  public void relayoutPlacesSignificatorAndExtras() {
    // wide layout without a significator position: one row above, centred
    Spread s = new Spread();
    s.setup(UApp.instance.spreadManager.findSpreadById(2), deck.deckId, true);
    Spread.Card sig = s.addSignificator(1);
    // The wide layout has no significator position, so a row is added above: minY moves to -1.1,
    // the significator's y, and x = 1.6 centres it.
    assertEquals(-1.1f, s.minY, 0.001f);
    assertEquals(1.6f, sig.position.x, 0.001f);
    assertEquals(-1.1f, sig.position.y, 0.001f);
    // tall layout: left of it, with room kept on the right
    SpreadTemplate tall = new SpreadTemplate();
    tall.addPoint();
    tall.addPoint().y = 2;
    tall.computeBounds();
    s.setup(tall, deck.deckId, true);
    sig = s.addSignificator(1);
    // The two points sit at x = 0, so the significator goes to x = -1.25 and maxX is widened to
    // 1.25 to keep the layout centred.
    assertEquals(-1.25f, s.minX, 0.001f);
    assertEquals(1.25f, s.maxX, 0.001f);
    assertEquals(-1.25f, sig.position.x, 0.001f);
    assertEquals(0f, sig.position.y, 0.001f);
    // a significator position in the layout is used; extras make a centred row below
    s.setup(UApp.instance.spreadManager.findSpreadById(3), deck.deckId, true);
    sig = s.addSignificator(1);
    Spread.Card e0 = s.addExtraCard(2, false), e1 = s.addExtraCard(3, false);
    // Layout 3 has a significator position, so it is used as is and nothing is added above (minY
    // stays 0).
    assertEquals(1f, sig.position.x, 0.001f);
    assertEquals(0f, s.minY, 0.001f);
    assertEquals(2.2f, s.maxY, 0.001f);
    // The two extras form a row at y = 2.2, at x = 0.5 and 1.5, centred on 1.
    assertEquals(0.5f, e0.position.x, 0.001f);
    assertEquals(1.5f, e1.position.x, 0.001f);
    assertEquals(2.2f, e1.position.y, 0.001f);
  }

  @Test
  public void dealerChoosesCardsByUseArcana() {
    SpreadTemplate three = UApp.instance.spreadManager.findSpreadById(3);
    int[][] ranges = {{0, 78}, {56, 78}, {0, 56}}; // all, Major Arcana only, Minor Arcana only
    for (int mode = 0; mode < 3; mode++) {
      // commit() writes at once, so the dealer built next reads this mode.
      UApp.instance.getSharedPreferences("Prefs", 0).edit().putString("use_arcana", String.valueOf(mode)).commit();
      SpreadActivity.DeckDealer d = new SpreadActivity.DeckDealer(deck, three);
      ArrayList order = d.getOrder();
      // The deal holds every index of the chosen range exactly once by count: 78, 22 or 56 cards.
      assertEquals(ranges[mode][1] - ranges[mode][0], order.size());
      for (Object o : order) assertTrue(mode + ":" + o, (Integer) o >= ranges[mode][0] && (Integer) o < ranges[mode][1]);
      for (int i = 0; i < 50; i++) {
        int r = d.randomIndex();
        assertTrue(r >= ranges[mode][0] && r < ranges[mode][1]);
      }
    }
    // Index 56 being The Fool confirms that the majors are the top range.
    assertEquals("The Fool", deck.card(56).getFullName());
    // Major Arcana only but a spread needs more cards than that: the whole deck
    UApp.instance.getSharedPreferences("Prefs", 0).edit().putString("use_arcana", "1").commit();
    SpreadTemplate big = new SpreadTemplate();
    for (int i = 0; i < 23; i++) big.addPoint();
    // 23 positions exceed the 22 majors, so the dealer falls back to all 78 cards.
    assertEquals(78, new SpreadActivity.DeckDealer(deck, big).getOrder().size());
  }
}
