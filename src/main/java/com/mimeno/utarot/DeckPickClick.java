/*
 * Click handler for the editor's base-deck button: it opens the deck picker for the edited deck.
 * After a pick, RefreshAfterPick updates the button label and rebuilds the fields. It keeps the
 * views and flags that this refresh needs.
 */
package com.mimeno.utarot;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

class DeckPickClick implements View.OnClickListener {
    final DeckManager manager;
    final Activity act;
    final Deck deck;
    final boolean modeSetCurrent;
    final Button slcDeck;
    final ViewGroup mainCont;

    DeckPickClick(DeckManager manager, Activity act, Deck deck, boolean modeSetCurrent, Button slcDeck, ViewGroup mainCont) {
        this.manager = manager;
        this.act = act;
        this.deck = deck;
        this.modeSetCurrent = modeSetCurrent;
        this.slcDeck = slcDeck;
        this.mainCont = mainCont;
    }

    public void onClick(View v) {
        this.manager.showDeckPicker(this.act, this.deck, this.modeSetCurrent, new RefreshAfterPick(this));
    }
}
