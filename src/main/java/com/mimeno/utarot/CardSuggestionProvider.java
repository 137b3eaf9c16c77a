/*
 * Answers search-suggestion queries with card names from the active deck that has any word, other
 * than a stop word, starting with the typed text, ignoring case. Each row's extra data is
 * "deck:<id>.<name>", which CardActivity.handleIntent parses to pick the deck and card. The
 * provider is also set up through setupSuggestions with the queries and two-line database modes.
 */
package com.mimeno.utarot;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import res.StringArrays;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static String AUTHORITY = "com.mimeno.utarot.CardSuggestionProvider";

    public CardSuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES);
    }

    /**
     * Values follow the order of COLUMNS; every row gets the same shortcut id.
     */
    private Object[] buildRow(Integer id, String title, String intentData, String intentExtraData) {
        return new Object[] {
                id, /*_ID*/
                title,
                intentData,
                intentExtraData,
                "_-1", /*SUGGEST_COLUMN_SHORTCUT_ID*/
        };
    }

    /**
     * selectionArgs[0] is the typed text; an empty query yields no cursor. With no active deck the
     * cursor comes back empty. The break adds each name at most once; e.g. "fo" matches "The Fool"
     * through "fool".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = selectionArgs[0];

        if (TextUtils.isEmpty(query)) {
            return null;
        }

        MatrixCursor cur = new MatrixCursor(COLUMNS);

        //try to match start-of-word entries
        query = query.toLowerCase(Locale.getDefault());

        List<String> matches = new ArrayList<String>();
        Deck deck = UApp.instance.deckStore.getActiveDeck();

        String[] STOP_WORDS = UApp.instance.getResources().getStringArray(StringArrays.searchStopWords);
        if (deck != null) {
            for (int i = 0; i < deck.cardCount(); i++) {
                String name = deck.card(i).getFullName();
                for (String word : name.toLowerCase(Locale.getDefault()).split(" ")) {
                    boolean ok = true;
                    for (String stopWord : STOP_WORDS) {
                        if (word.equals(stopWord)) {
                            ok = false;
                            break;
                        }
                    }

                    if (ok && word.startsWith(query)) {
                        matches.add(name);
                        break;
                    }
                }
            }
        }

        int i = 0;
        for (String name : matches) {
            // The deck id lets the activity switch to the deck that produced the suggestion.
            String intentExtData = CardActivity.DECK_PREFIX + deck.deckId + "." + name;
            cur.addRow(buildRow(i++,name, name, intentExtData));
        }
        return cur;
    }

    private static final String[] COLUMNS = {"_id", "suggest_text_1", "suggest_intent_data", "suggest_intent_extra_data", "suggest_shortcut_id"};
}
