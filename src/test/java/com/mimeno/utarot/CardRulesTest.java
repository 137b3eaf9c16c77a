package com.mimeno.utarot;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

  @After
  public void finishImageLoads() throws Exception {
    TestDecks.finishImageLoads();
  }

  /** The gallery's card indexes, in order, under the filter chosen in its category dialog. */
  static List<Integer> shown(CardsActivity a, int filter) {
    a.setSuitFilter(filter);
    List<Integer> cards = new ArrayList<>();
    for (int p = 0; p < a.cardCount; p++) cards.add(a.toCardIndex(p));
    return cards;
  }

  @Test
  public void galleryPositionsMapToTheCardsOfTheFilter() {
    Deck deck = TestDecks.installFirst();
    CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();

    // all cards: each once, the major arcana (the special suit) first
    List<Integer> all = shown(a, -1);
    assertEquals(new HashSet<>(all).size(), deck.cardCount());
    assertEquals(deck.cardCount(), all.size());
    assertEquals("The Fool", deck.card(all.get(0)).getFullName());
    assertEquals("Ace of Wands", deck.card(all.get(22)).getFullName());

    // one suit: its cards in rank order; the special suit too
    for (int suit = 0; suit <= deck.specialSuit; suit++) {
      List<Integer> cards = shown(a, suit);
      assertEquals(suit == deck.specialSuit ? 22 : 14, cards.size());
      for (int p = 0; p < cards.size(); p++) {
        assertSame(deck.suit(suit), deck.card(cards.get(p)).suit);
        if (p > 0) assertEquals(cards.get(p - 1) + 1, (int) cards.get(p));
      }
    }

    // court cards: the four of each suit, suit by suit
    List<Integer> court = shown(a, -2);
    assertEquals(16, court.size());
    String[] ranks = {"Page", "Knight", "Queen", "King"};
    for (int p = 0; p < 16; p++) {
      ArcanaCard card = deck.card(court.get(p));
      assertTrue(card.getFullName(), card.getFullName().startsWith(ranks[p % 4] + " of "));
      assertSame(deck.suit(p / 4), card.suit);
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void cardImagesHaveRoundedCornersTheSmallerWhenHighEnd() {
    Deck deck = TestDecks.installFirst();
    for (boolean highEnd : new boolean[] {false, true}) {
      Bitmap b = deck.getCardImage(0, 100, 200, highEnd);
      int w = b.getWidth(), in = (int) (w * 0.025f);
      assertTrue(Color.alpha(b.getPixel(0, 0)) < 64);
      assertEquals(255, Color.alpha(b.getPixel(w / 2, b.getHeight() / 2)));
      // 6% of the width rounds less than 10%: a point near the corner is inside only then
      assertEquals(highEnd, Color.alpha(b.getPixel(in, in)) > 128);
    }
  }

  static List<String> suggest(String typed) {
    Uri uri = Uri.parse("content://" + CardSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
    Cursor c = UApp.instance.getContentResolver().query(uri, null, " ?", new String[]{typed}, null);
    if (c == null) return null;
    List<String> rows = new ArrayList<>();
    while (c.moveToNext()) {
      rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
          + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
    }
    return rows;
  }

  @Test
  public void suggestionsMatchWordStartsButNotStopWords() {
    Deck deck = TestDecks.installFirst();
    Deck other = UApp.instance.deckStore.getDeckAt(1);
    assertEquals(0, TestDecks.download(other));
    Robolectric.setupContentProvider(CardSuggestionProvider.class, CardSuggestionProvider.AUTHORITY);

    assertNull(suggest(""));
    // "of" and "the" are stop words: no card matches through them
    assertEquals(0, suggest("of").size());
    assertEquals(0, suggest("the").size());
    // any other word of the name, in any case; each card once
    assertEquals(List.of("Wheel of Fortune|deck:" + deck.deckId + ".Wheel of Fortune"), suggest("FORT"));
    assertEquals(1, suggest("wheel").size());
    Set<String> k = new HashSet<>();
    for (String row : suggest("k")) k.add(row.substring(0, row.indexOf(' ')));
    assertEquals(Set.of("Knight", "King"), k);
    assertEquals(8, suggest("k").size());

    // the active deck is the one searched
    UApp.instance.deckStore.setActiveDeck(other);
    assertEquals(List.of("The Moon|deck:" + other.deckId + ".The Moon"), suggest("moo"));
  }
}
