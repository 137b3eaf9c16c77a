/*
 * Posted by a card tap in the card-entry stage, it opens the card picker for that card.
 */
package com.mimeno.utarot;

class EnterCardRunnable implements Runnable {
    final CardClickListener listener;

    EnterCardRunnable(CardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.openCardPicker(listener.card, SpreadActivity.REQUEST_CARD_PICK);
    }
}
