/*
 * Checks what the app holds after startup and how a deck download ends. A clean start has no
 * startup error, the two built-in decks by id, and four spreads in both the manager and its root
 * list. A download through TestDecks must install and select the deck, and a later onCreate must
 * find it again. An archive that fails its checksum must leave nothing installed or selected.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  @Test
  public void startupLoadsBuiltInDecksAndEverySpread() {
    UApp app = UApp.instance;
    assertNull(app.startupError);
    assertEquals("Classic Tarot", app.deckStore.findDeckById(1).deckName);
    assertEquals("Study Tarot", app.deckStore.findDeckById(2).deckName);
    assertEquals(78, app.deckStore.findDeckById(2).cardCount());
    assertEquals(4, app.spreadManager.getSpreadCount());
    for (int id = 1; id <= 4; id++) assertNotNull(app.spreadManager.findSpreadById(id));
    // The root list must hold the same four spreads that the manager counts.
    assertEquals(4, app.spreadManager.root.getCount());
  }

  @Test
  public void downloadInstallsAndSelectsTheDeck() throws Exception {
    Deck deck = UApp.instance.deckStore.getDeckAt(0);
    assertEquals(0, TestDecks.download(deck));
    assertTrue(deck.loaded);
    assertTrue(deck.isInstalled());
    // 80 / 48 ≈ 1.667, the same ratio as the 700 by 420 card images.
    assertEquals(80 / 48f, deck.getAspectRatio(), 0.01f);
    assertSame(deck, UApp.instance.deckStore.getSelectedDeck());
    // a new start finds the archive, checks it and selects the deck again
    UApp.instance.onCreate();
    Deck again = UApp.instance.deckStore.getSelectedDeck();
    assertEquals(deck.deckId, again.deckId);
    assertTrue(again.loaded);
  }

  @Test
  public void wrongChecksumInstallsNothing() throws Exception {
    Deck deck = UApp.instance.deckStore.getDeckAt(1);
    deck.md5 = new byte[16];
    // With an expected digest the archive does not match, the download must report 1009.
    assertEquals(1009, TestDecks.download(deck));
    assertFalse(deck.loaded);
    assertFalse(deck.isInstalled());
    // Nothing may be left in the download folder under the deck's directory name.
    assertFalse(new File(UApp.instance.getDownloadDir(), deck.dirName).exists());
    assertNull(UApp.instance.deckStore.getSelectedDeck());
  }
}
