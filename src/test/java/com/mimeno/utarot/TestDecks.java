/*
 * Helpers that install decks through the app's real download path and wait for background work.
 * download swaps in its own DeckManager.listener, starts the download and idles the main looper
 * until the finish callback arrives or 30 seconds pass. It then puts the previous listener back,
 * even if starting the download throws. installFirst builds on download for tests that need a
 * ready deck. finishImageLoads reaches the TaskRunner's private pool by reflection, shuts it down
 * and waits for the loads to end.
 */
package com.mimeno.utarot;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import app.ui.TaskRunner;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.robolectric.Shadows;

/** Installs a built-in deck the way the decks screen does: a real download from the stand-in deck server. */
final class TestDecks {

  /** Downloads this deck, waits for the download result and returns it (0 when installed). */
  static int download(Deck deck) {
    // A one-element array lets the anonymous listener write the result. Integer.MIN_VALUE means no
    // answer yet, since 0 means installed, and it is also what a timeout returns.
    final int[] result = {Integer.MIN_VALUE};
    DeckManager.DeckListener old = DeckManager.listener;
    DeckManager.listener = new DeckManager.DeckListener() {
      public void onDownloadFinished(Deck d, int errorCode) { result[0] = errorCode; }
      public void onImportResult(boolean ok, Deck d, String error) {}
      public void onDeckEdited(Deck d) {}
    };
    try {
      UApp.instance.deckStore.startDownload(deck, null);
      long end = System.currentTimeMillis() + 30000;
      while (result[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end) {
        // The loop idles the main looper so that callbacks posted there run; the sleep gives the
        // download threads time to progress between checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // An interrupt stops the wait early, and whatever result is in place is returned.
        try { Thread.sleep(20); } catch (InterruptedException e) { break; }
      }
    } finally {
      // DeckManager.listener is a static field, so it is restored here for the code and tests that
      // follow.
      DeckManager.listener = old;
    }
    return result[0];
  }

  /** Downloads the first built-in deck, selects it, and returns it; fails the test if the download fails. */
  static Deck installFirst() {
    Deck deck = UApp.instance.deckStore.getDeckAt(0);
    assertEquals(0, download(deck));
    // Selecting the deck explicitly makes it the selected deck, whatever the download itself
    // selected.
    UApp.instance.deckStore.selectDeck(deck);
    return deck;
  }

  /**
   * Waits for the image loads that the screens leave running on the app's pool: one still running when the next
   * test starts would give that test's app the storage folder of this one.
   */
  static void finishImageLoads() throws Exception {
    Field executor = TaskRunner.class.getDeclaredField("executor");
    executor.setAccessible(true);
    ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(UApp.instance.getTaskRunner());
    // After shutdown the pool takes no new tasks; awaitTermination waits up to 30 seconds for
    // those already running.
    pool.shutdown();
    pool.awaitTermination(30, TimeUnit.SECONDS);
  }
}
