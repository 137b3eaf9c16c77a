/*
 * Robolectric tests of the main screen. Each test builds a fresh MainActivity through start() and
 * reads its views by Ids. next() names the screen that a tap or menu item launched. The tests
 * cover three states: no deck (every path leads to DecksActivity with a hint), a deck installed
 * (buttons and menu open their own screens), and the VIP promo. The purchase dialog leaves the
 * user unpaid, and only a direct billing change switches the screen to its VIP state.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ui.Ids;
import ui.Strings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @After
  public void finishImageLoads() throws Exception {
    // Runs after every test, so image loads begun by one activity end before the next test builds
    // its own.
    TestDecks.finishImageLoads();
  }

  static MainActivity start() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // setup() leaves posted work queued; idling the main looper runs it, so the assertions see the
    // views in their loaded state.
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  static String next(MainActivity a) {
    // getNextStartedActivity consumes one recorded start, so repeated calls check successive
    // launches; with nothing started it returns null and this line throws.
    return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
  }

  /** Taps the place of the button: the frame around it takes the tap. */
  static void tap(MainActivity a, int id) {
    // checkedPerformClick refuses disabled views, and the saved button is disabled when no deck is
    // saved, so the parent frame is clicked instead.
    shadowOf((View) a.findViewById(id).getParent()).checkedPerformClick();
  }

  @Test
  public void withoutDeckSavedAndSpreadsOpenDecksWithHint() {
    MainActivity a = start();
    assertNotNull(((ImageView) a.findViewById(Ids.backgroundView)).getDrawable());
    assertEquals(View.VISIBLE, a.findViewById(Ids.vipPromo).getVisibility());
    assertEquals(View.GONE, a.findViewById(Ids.vipActive).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(Ids.chooseDeckButton).getVisibility());
    assertFalse(a.findViewById(Ids.savedButton).isEnabled());
    // Both buttons take the same path without a deck; resetting the toast first keeps the second
    // pass from matching the first tap's text.
    for (int id : new int[]{Ids.savedButton, Ids.spreadsButton}) {
      ShadowToast.reset();
      tap(a, id);
      assertEquals(DecksActivity.class.getName(), next(a));
      assertEquals(a.getString(Strings.deckFirst), ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void withDeckButtonsAndMenuOpenTheirScreens() {
    // The deck must be installed before start(), since the screen decides which buttons to show
    // while it is built.
    TestDecks.installFirst();
    MainActivity a = start();
    assertEquals(View.GONE, a.findViewById(Ids.chooseDeckButton).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(Ids.deckHint).getVisibility());
    tap(a, Ids.savedButton);
    assertEquals(SavedActivity.class.getName(), next(a));
    tap(a, Ids.spreadsButton);
    assertEquals(SpreadsActivity.class.getName(), next(a));
    shadowOf(a).clickMenuItem(Ids.menuSettings);
    assertEquals(PrefsActivity.class.getName(), next(a));
    shadowOf(a).clickMenuItem(Ids.menuWebsite);
    Intent web = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    // Only the scheme of the website link is checked.
    assertTrue(web.getDataString().startsWith("https://"));
  }

  @Test
  public void vipButtonOpensDialogWhosePurchaseStaysUnpaid() {
    MainActivity a = start();
    shadowOf((View) a.findViewById(Ids.vipPromo)).checkedPerformClick();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(d.isShowing());
    // Confirming the purchase and idling still leaves isVip false, and a newly built screen keeps
    // showing the promo.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(UApp.instance.isVip());
    a = start();
    assertEquals(View.VISIBLE, a.findViewById(Ids.vipPromo).getVisibility());

    // Setting VIP on billing directly is what makes the next screen swap the promo for the active
    // badge.
    UApp.instance.billing.setVip(true);
    a = start();
    assertEquals(View.GONE, a.findViewById(Ids.vipPromo).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(Ids.vipActive).getVisibility());
  }
}
