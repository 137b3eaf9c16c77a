/*
 * Drives the settings screen the way a user does and checks what each choice stores and changes.
 * start builds a PrefsActivity and runs its queued main-looper work. tap finds a setting's row in
 * the list by the identity of its Preference and clicks it. pick taps a list setting and chooses a
 * row in the dialog it opens. The tests then read the stored value through UApp.instance, the
 * summary shown and the enabled state of related items. UApp.instance outlives each start within
 * one test, so starting a new activity shows whether a value is read back from storage.
 */
package com.mimeno.utarot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mimeno.util.ListPreferenceMultiSelect;

import consent.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ui.Strings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * setup() runs the activity through create, start and resume, and idle() then runs what those
   * steps posted, so the list rows and summaries are in place before any tap.
   */
  static PrefsActivity start() {
    PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class).setup().get();
    idle();
    return a;
  }

  static void idle() {
    // Posted messages stay queued until the main looper is idled, so every click is followed by
    // this call; without it, click listeners and dialogs would not have run when the asserts read
    // the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the row of the setting on the list, as the user does; returns the dialog it opens, if any. */
  static Dialog tap(PrefsActivity a, String key) {
    ListView list = a.getListView();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // The match is by identity, so the row must hold the same Preference object that
      // findPreference returns; a key with no row on this list ends in the AssertionError below.
      if (adapter.getItem(i) == a.findPreference(key)) {
        list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        idle();
        // Gives the newest dialog seen so far. If this tap opened none, it may be a dialog from an
        // earlier tap, so callers that tap check boxes ignore the result.
        return ShadowDialog.getLatestDialog();
      }
    }
    throw new AssertionError("not shown: " + key);
  }

  /** Picks a row of a list setting's dialog. */
  static void pick(PrefsActivity a, String key, int row) {
    // The key must open an AlertDialog, or the cast fails; clickOnItem chooses the row, and for a
    // single-choice list that stores the row's entry value.
    shadowOf((AlertDialog) tap(a, key)).clickOnItem(row);
    idle();
  }

  @Test
  public void listSettingsAreStoredAndApplied() {
    PrefsActivity a = start();
    UApp app = UApp.instance;
    assertEquals("en", app.getLanguage2());
    assertEquals("English", a.findPreference("lang").getSummary());

    // Row 2 of the font size stores the string "115", which sets altFontScale to 1.15 and the
    // summary to "Large".
    pick(a, "font_sz", 2);
    assertEquals("115", app.getStringPref("font_sz", null));
    assertEquals(1.15f, app.altFontScale, 0.001f);
    assertEquals("Large", a.findPreference("font_sz").getSummary());
    pick(a, "font_type", 1);
    assertEquals(1, app.getIntPref("font_type", -1));
    // The font type scales on top of the size: 1.15 × 0.9 = 1.035, so the two settings combine by
    // multiplication.
    assertEquals(1.15f * 0.9f, app.altFontScale, 0.001f);

    // The reversed card of the day is off until a reversed share is chosen; row 2 stores 25, and
    // the item becomes enabled without a restart.
    assertFalse(a.findPreference("allow_reversed_card_of_day").isEnabled());
    pick(a, "reversed_cards_prb", 2);
    assertEquals(25, app.getIntStringPref("reversed_cards_prb", 0));
    assertTrue(a.findPreference("allow_reversed_card_of_day").isEnabled());
    pick(a, "use_arcana", 2);
    assertEquals(2, app.getIntStringPref("use_arcana", 0));

    // Hidden sections: the list holds the decks' sections; unticking one stores it as hidden.
    AlertDialog d = (AlertDialog) tap(a, "show_descs_list");
    ListPreferenceMultiSelect descs = (ListPreferenceMultiSelect) a.findPreference("show_descs_list");
    assertTrue(descs.getEntries().length > 0);
    shadowOf(d).clickOnItem(0);
    // For the multi-select list, clickOnItem only toggles row 0; the positive button writes the
    // result.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    String hidden = app.getStringPref("show_descs_list", "");
    // The stored string lists the hidden values; the first entry value must be in it, and the
    // stored string is the assertion's message when it is not.
    assertTrue(hidden, ListPreferenceMultiSelect.contains(hidden, descs.getEntryValues()[0].toString()));
  }

  @Test
  public void eachReversedShareIsStoredAndShownAlsoAfterARestart() {
    PrefsActivity a = start();
    ListPreference pref = (ListPreference) a.findPreference("reversed_cards_prb");
    // Walks every row, so each entry value must round-trip and each entry must become the summary.
    for (int row = 0; row < pref.getEntries().length; row++) {
      pick(a, "reversed_cards_prb", row);
      assertEquals(pref.getEntryValues()[row], UApp.instance.getStringPref("reversed_cards_prb", null));
      assertEquals(pref.getEntries()[row], a.findPreference("reversed_cards_prb").getSummary());
      // A new activity must set the summary from the stored value, not only when the value
      // changes.
      a = start();
      assertEquals(pref.getEntries()[row], a.findPreference("reversed_cards_prb").getSummary());
    }
  }

  @Test
  public void checkBoxesAreStoredAndFullMailNeedsVip() {
    PrefsActivity a = start();
    // A single tap on the check box stores false for card_frame.
    tap(a, "card_frame");
    assertFalse(UApp.instance.getBoolPref("card_frame", true));
    assertFalse(a.findPreference("mail_full").isEnabled());
    // setVip changes only the answer isVip gives; a new activity is started so the screen reads it
    // again when it is built.
    UApp.instance.billing.setVip(true);
    a = start();
    assertTrue(a.findPreference("mail_full").isEnabled());
    tap(a, "mail_full");
    assertTrue(UApp.instance.getBoolPref("mail_full", false));
  }

  @Test
  public void widgetAndBackupItemsShowTheirDialogsAndPrivacyOnlyWhenRequired() {
    PrefsActivity a = start();
    // Consent is not required by default here, so the privacy item is left off the screen.
    assertNull(a.findPreference("GDPR_ITM"));
    AlertDialog d = (AlertDialog) tap(a, "pick_widget_dummy");
    assertEquals(a.getString(Strings.pickWidgetMessage), shadowOf(d).getMessage().toString());
    d = (AlertDialog) tap(a, "backup_and_transfer");
    assertTrue(shadowOf(d).getMessage().toString().startsWith(a.getString(Strings.backupHint)));
    // The backup dialog's message begins with the hint text and ends with "user_data".
    assertTrue(shadowOf(d).getMessage().toString().endsWith("user_data"));

    // Where consent is required, the privacy item is there and opens the consent form.
    UApp.instance.consentInformation = new ConsentInformation() {
      @Override
      public int getConsentStatus() {
        return ConsentStatus.REQUIRED;
      }
    };
    // The flag and the new status must both be in place before the next start, since the screen
    // decides at creation whether to add the item.
    UApp.instance.consentInfoUpdated = true;
    a = start();
    assertNotNull(a.findPreference("GDPR_ITM").getOnPreferenceClickListener());
    // The tap must run the item's click listener without throwing.
    tap(a, "GDPR_ITM");
  }
}
