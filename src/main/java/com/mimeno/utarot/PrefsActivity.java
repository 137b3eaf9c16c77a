/*
 * Settings screen built from a preference resource, stored under the "Prefs" shared-preferences
 * name. buildPreferences inflates the items, attaches a change listener to each setting that needs
 * follow-up work, and fills the summaries and the description choices. It runs again from scratch
 * when the language changes. Most listeners accept the change and post their follow-up to a
 * Handler, so the follow-up runs after the framework has stored the new value. Because the class
 * extends PreferenceActivity, it calls BaseActivity's static helpers and reports its own lifecycle
 * to UApp.
 */
package com.mimeno.utarot;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.mimeno.util.ListPreferenceMultiSelect;

import consent.ConsentInformation;

import java.io.File;
import java.util.ArrayList;

import app.ui.RawIds;
import ui.Strings;

public class PrefsActivity extends android.preference.PreferenceActivity {

    /**
     * List preferences whose summaries show the chosen entry.
     */
    ListPreference langPref, fontSizePref, arcanaPref;
	ListPreference reversedCardsPref;
    CheckBoxPreference notifyPref;
	/**
	 * notifyTimePref and wakeupDevicePref are enabled only while notifications are on;
	 * allowReversedPref is enabled only while the reversed-cards setting is non-zero.
	 */
	Preference notifyTimePref, allowReversedPref;
	CheckBoxPreference wakeupDevicePref;

	final int prefsResId = RawIds.prefs;

	/**
	 * Opens the privacy options form; it is attached only when consent is required.
	 */
	public class GdprClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			BaseActivity.showPrivacyOptionsForm(PrefsActivity.this);
			return true;
		}
	}

    /**
     * Can run more than once: each run rebuilds the whole screen and reattaches every listener, so
     * the fields always point at the current items.
     */
    private void buildPreferences() {

		// The locale is applied before inflating so that titles come out in the current language.
		BaseActivity.applyLocaleAndTitle(this, 0);
        // Dropping the current screen makes the resource inflate into a fresh screen on a rebuild,
        // not into the old one.
        setPreferenceScreen(null);
        addPreferencesFromResource(prefsResId);

        // The privacy item stays only when the consent information exists, the app has started and
        // consent is REQUIRED; otherwise it is removed.
        final Preference privacyItem = findPreference("GDPR_ITM");
		if (UApp.instance.consentInformation != null && UApp.instance.consentInfoUpdated
			&& UApp.instance.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
			privacyItem.setOnPreferenceClickListener(new GdprClickListener());
		else {
			PreferenceGroup root = getPreferenceScreen();
			if (root != null) root.removePreference(privacyItem);
		}

        langPref = (ListPreference)findPreference("lang");
        langPref.setOnPreferenceChangeListener(new LangChangeListener());

        fontSizePref = (ListPreference)findPreference("font_sz");
        fontSizePref.setOnPreferenceChangeListener(new FontSizeChangeListener());

        arcanaPref = (ListPreference)findPreference("use_arcana");
        arcanaPref.setOnPreferenceChangeListener(new ArcanaChangeListener());

        reversedCardsPref = (ListPreference)findPreference("reversed_cards_prb");
        reversedCardsPref.setOnPreferenceChangeListener(new ReversedCardsChangeListener());

        notifyPref = (CheckBoxPreference)findPreference("notify");
		notifyTimePref = findPreference("notify_time");
		wakeupDevicePref = (CheckBoxPreference)findPreference("wakeup_device");

        notifyPref.setOnPreferenceChangeListener(new NotifyChangeListener());
		notifyTimePref.setOnPreferenceChangeListener(new NotifyChangeListener());
		wakeupDevicePref.setOnPreferenceChangeListener(new NotifyChangeListener());

        Preference autoCardOfDay = findPreference("auto_card_of_day");
        autoCardOfDay.setOnPreferenceChangeListener(new AutoCardChangeListener());

		// The dependent items start in the state that matches the stored notify checkbox.
		notifyTimePref.setEnabled(notifyPref.isChecked());
		wakeupDevicePref.setEnabled(notifyPref.isChecked());

        Preference fontType = findPreference("font_type");
        fontType.setOnPreferenceChangeListener(new FontTypeChangeListener());

        Preference cardFrame = findPreference("card_frame");
        cardFrame.setOnPreferenceChangeListener(new CardFrameChangeListener());

		Preference mailFull = findPreference("mail_full");
		mailFull.setEnabled(UApp.instance.isVip());

		allowReversedPref = findPreference("allow_reversed_card_of_day");
		// Read through getIntStringPref with a default of 0; only a non-zero value enables the
		// reversed card-of-day option.
		allowReversedPref.setEnabled(UApp.instance.getIntStringPref("reversed_cards_prb", 0) != 0);

		ListPreferenceMultiSelect descList = (ListPreferenceMultiSelect) findPreference("show_descs_list");
		descList.setKeepUnknownValues(true);
		descList.setInvertSelection(true);
		// Headers come from every deck that is either not hidden or already loaded. Titles become
		// the entries and names become the values, kept index for index in the two arrays.
		ArrayList<Deck.Attribute> desc = new ArrayList<>();
		for (int i = 0; i < UApp.instance.deckStore.getDeckCount(); i++) {
			Deck deck = UApp.instance.deckStore.getDeckAt(i);
			if (!deck.hidden || deck.loaded) deck.collectHeaders(desc);
		}
		String[] descEntries = new String[desc.size()], descValues = new String[desc.size()];
		for (int i = 0; i < desc.size(); i++) {
			descEntries[i] = desc.get(i).title;
			descValues[i] = desc.get(i).name;
		}
		descList.setEntries(descEntries);
		descList.setEntryValues(descValues);

		// Summaries are filled from the stored values; an unset language first falls back to the
		// first entry.
		updateLangSummary();
        updateSummary(fontSizePref);
        updateSummary(arcanaPref);
		updateSummary(reversedCardsPref);

		findPreference("pick_widget_dummy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PrefsActivity.this);
				builder.setMessage(Strings.pickWidgetMessage);
				builder.setPositiveButton(Strings.ok, null);
				UApp.shrinkDialogMessage(UApp.showDialog(builder));
				return true;
			}
		});

		findPreference("backup_and_transfer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PrefsActivity.this);
				// The dialog shows the backup hint, a newline, then the migrated folder's path if
				// there is one.
				String message = getString(Strings.backupHint) + "\n";
				File file = UApp.instance.getMigratedDir();
				if (file != null) {
					String path = file.getPath();
					// Drops the 20-character prefix, so "/storage/emulated/0/A/B" is shown as
					// "A/B".
					if (path.startsWith("/storage/emulated/0/")) path = path.substring(20);
					message += path;
				}
				builder.setMessage(message);
				builder.setPositiveButton(Strings.ok, null);
				UApp.showDialog(builder);
				return true;
			}
		});
    }

    private void updateLangSummary() {
        String val = langPref.getValue();
        // With no stored language, the first entry value is stored so that a summary can be shown.
        if (val == null) {
            langPref.setValue((String) langPref.getEntryValues()[0]);
            val = langPref.getValue();
        }
        int i = langPref.findIndexOfValue(val);
        langPref.setSummary(langPref.getEntries()[i]);
    }

    private void updateSummary(ListPreference preference) {
        String val = preference.getValue();
        // With nothing stored, the summary is left as it is.
        if (val == null) return;
        int i = preference.findIndexOfValue(val);
        preference.setSummary(preference.getEntries()[i]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		BaseActivity.applyFullscreenFlags(this);
        // Must come before buildPreferences so the items read and write the "Prefs" file and not
        // the default preferences.
        getPreferenceManager().setSharedPreferencesName("Prefs");
        buildPreferences();
    }

    @Override
    protected void onPause() {

		UApp.instance.onActivityPaused(this);
		super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();

		UApp.instance.onActivityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		UApp.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UApp.onActivityStopped(this);
	}

    private final class LangChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The rebuild is posted so it runs after this returns true and the new language is
            // stored; rebuilding inside the listener would still see the old value.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    buildPreferences();
                }
            });
			return true;
		}
	}

    private final class FontSizeChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The font is reloaded first, then the summary is updated from the newly
                    // stored size.
                    UApp.instance.loadFont();
                    updateSummary(fontSizePref);
			    }
	        });
			return true;
		}
	}

    private final class ArcanaChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateSummary(arcanaPref);
			    }
	        });
			return true;
		}
	}

	private final class ReversedCardsChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The event logs the incoming value; the summary and the enabled state update after it
			// is stored.
			UApp.instance.logEvent("pref_reversed_prb", newValue.toString());
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					updateSummary(reversedCardsPref);
					allowReversedPref.setEnabled(UApp.instance.getIntStringPref("reversed_cards_prb", 0) != 0);
				}
			});
			return true;
		}
	}

	private final class NotifyChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only the master switch toggles the dependents, and it uses newValue because the
			// stored value still holds the old state. Each of the three notification preferences
			// reschedules after its change is stored.
			if (preference == notifyPref) {
				boolean value = (Boolean)newValue;
				UApp.instance.logEvent("pref_notify", value ? "enable" : "disable");
				notifyTimePref.setEnabled(value);
				wakeupDevicePref.setEnabled(value);
			}
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					UApp.instance.scheduleNotifications();
				}
			});
			return true;
		}
	}

    private final class AutoCardChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Refreshes the card widgets once the new setting is stored.
                    WidgetCard.updateWidgets();
			    }
	        });
			return true;
		}
	}

    private final class FontTypeChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            UApp.instance.logEvent("sel_font", newValue.toString());
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    UApp.instance.loadFont();
                }
            });
			return true;
		}
	}

    private final class CardFrameChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only logs the choice; returning true lets the framework store it.
			boolean value = (Boolean)newValue;
			UApp.instance.logEvent("pref_cardframe", value ? "enable" : "disable");
			return true;
		}
	}
}
