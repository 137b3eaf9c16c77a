/*
 * Screen for reading and editing the user's notes on one card of a deck. The deck comes from the
 * intent extra or, when that is absent, from the selected deck; the card comes from its index
 * extra. An unknown or unloaded deck closes the screen at once. After layout, a posted runnable
 * fills the card text (for non-custom decks) and the card image at the measured view sizes. Edits
 * are written to the card and stored only when the save menu item is chosen.
 */
package com.mimeno.utarot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ui.Ids;
import ui.Layouts;
import ui.Menus;

public class NotesActivity extends BaseActivity {
	private Deck deck;
	private ArcanaCard card;
	private EditText editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyDefaultLocale();
		if (showBlockingDialog()) return;

		setContentLayout(Layouts.notes, true);
		Intent intent = getIntent();

		// -1 means no deck was given, in which case the selected deck is used.
		final int deckId = intent.getIntExtra(CardActivity.EXTRA_DECK, -1);

		if (deckId == -1) {
			deck = UApp.instance.deckStore.getSelectedDeck();
		} else {
			deck = UApp.instance.deckStore.findDeckById(deckId);
		}
		if (deck == null || !deck.loaded) {
			finish();
			return;
		}

		// A missing card extra defaults to index 0.
		int cardIndex = intent.getIntExtra(CardActivity.EXTRA_CARD, 0);
		card = deck.card(cardIndex);

		final ImageView image = (ImageView)findViewById(Ids.noteImage);
		final TextView text = (TextView)findViewById(Ids.noteText);
		editor = (EditText)findViewById(Ids.noteEditor);

		UApp.getTiledBackground(editor);
		editor.setText(card.description);

		final boolean custom = deck.custom;

		// Custom decks show an editable slot field for the card in place of the built-in info
		// text.
		if (custom) {
			text.setVisibility(View.GONE);
			ViewGroup slots = (ViewGroup)findViewById(Ids.slotContainer);
			slots.setVisibility(View.VISIBLE);
			DeckManager.addSlotField(this, slots, card);
		}

		// Runs after layout so the text and image views have their measured sizes.
		text.post(new Runnable() {
			@Override
			public void run() {
				if (!custom) {
					int h = text.getHeight();
					int lineHeight = text.getLineHeight();
					// Limits the text to one line fewer than fits: a height of 500 with a line
					// height of 40 gives 500/40 - 1 = 11 lines.
					int maxLines = h / lineHeight - 1;

					text.setMaxLines(maxLines);
					Spanned spanned = deck.getSpanned(NotesActivity.this, card.cardIndex, Deck.DisplayMode.QUOTE, Deck.SideStyle.INFO, null);
					text.setText(spanned);
				}

				int w = image.getWidth();
				int h = image.getHeight();
				// The card image is requested at the image view's measured size.
				Bitmap bitmap = deck.getCardImage(card.cardIndex, w, h, true);
				image.setImageBitmap(bitmap);
			}
		});
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    inflateMenu(Menus.notes, menu);
	    return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Ids.menuSave) {
			// Only this item copies the editor text into the card; leaving the screen any other
			// way keeps the edits out of the card.
			card.description = editor.getText().toString();
			deck.saveNotes();
			// A custom deck's own data holds the name edited in the slot field.
			if (deck.custom) deck.save();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
	    super.onPause();
    }
}
