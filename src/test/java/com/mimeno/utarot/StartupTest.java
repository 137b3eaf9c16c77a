package com.mimeno.utarot;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  @Test
  public void startupLoadsBuiltInDecksAndEverySpread() {
    assertNull(UApp.instance.startupError);
    assertTrue(UApp.instance.deckStore.getDeckCount() >= 2);
    assertEquals(4, UApp.instance.cardDatabase.getSpreadCount());
  }

  @Test
  public void downloadInstallsAndSelectsTheDeck() {
    Deck deck = TestDecks.installFirst();
    assertTrue(deck.loaded);
    assertSame(deck, UApp.instance.deckStore.getSelectedDeck());
  }
}
