/*
 * Click handler for the editor's copy button: it opens the restore dialog, which lists other decks
 * with custom set, and after a confirmed copy passes itself to RefreshAfterRestore. It keeps every
 * checkbox, the base-deck button and the field container, so the refresh can redraw the open
 * editor from the deck's new values without rebuilding the dialog.
 */
package com.mimeno.utarot;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

class RestoreClick implements View.OnClickListener {
    final DeckManager manager;
    final Activity act;
    final Deck deck;
    final CheckBox cbFrame;
    final CheckBox cbShowCardName;
    final CheckBox cbShowSuitName;
    final CheckBox cbShowFooter;
    final CheckBox cbShowCredits;
    final CheckBox cbShowBackground;
    final Button slcDeck;
    final ViewGroup mainCont;

    RestoreClick(DeckManager manager, Activity act, Deck deck, CheckBox cbFrame, CheckBox cbShowCardName, CheckBox cbShowSuitName, CheckBox cbShowFooter, CheckBox cbShowCredits, CheckBox cbShowBackground, Button slcDeck, ViewGroup mainCont) {
        this.manager = manager;
        this.act = act;
        this.deck = deck;
        this.cbFrame = cbFrame;
        this.cbShowCardName = cbShowCardName;
        this.cbShowSuitName = cbShowSuitName;
        this.cbShowFooter = cbShowFooter;
        this.cbShowCredits = cbShowCredits;
        this.cbShowBackground = cbShowBackground;
        this.slcDeck = slcDeck;
        this.mainCont = mainCont;
    }

    public void onClick(View v) {
        this.manager.showRestoreDialog(this.act, this.deck, new RefreshAfterRestore(this));
    }
}
