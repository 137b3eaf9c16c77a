package com.mimeno.utarot;

import android.view.View;

class CardPlaceRunnable implements Runnable {

    final CardDealAnimationListener listener;

    CardPlaceRunnable(CardDealAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The flying copy is dropped before the real card is placed.
        listener.flyingCard.view.clearAnimation();
        listener.activity.board.removeView(listener.flyingCard.view);
        listener.activity.landingViews.remove(listener.flyingCard.view);
        Spread.Card entry = listener.entry;
        // A null entry marks a fresh deal. Reversal is rolled only when the position is unlocked and
        // either the spread is unedited or the preference allows it. Otherwise the card is
        // upright.
        if (entry == null) {
            int cardIndex = listener.flyingCard.index;
            boolean reversed = !listener.marker.locked && (!listener.activity.edited || UApp.instance.getBoolPref("allow_reversed_card_of_day", false))
                    ? listener.activity.dealer.isReversed()
                    : false;
            entry = listener.activity.spread.addCard(cardIndex, reversed);
        }
        listener.activity.dealer.remove(entry.cardId);
        SpreadActivity.SpreadCard card = listener.activity.addCard(entry, SpreadActivity.CardState.INDECK);
        listener.activity.placeCard(card, listener.entry != null, false, listener.activity.reverseBitmap);
        // Cards still landing stay above the new card.
        for (View view : listener.activity.landingViews) {
            view.bringToFront();
        }
        // Only fresh deals are counted. Reaching the point count sends the deck away. With nothing
        // in flight, the message shows once.
        if (listener.entry == null) {
            listener.activity.firstDealIndex++;
            if (listener.activity.firstDealIndex >= listener.activity.template.getPointCount()) {
                listener.activity.startDeckAway();
            } else if (listener.activity.flyingCards.isEmpty() && listener.activity.landingViews.isEmpty() && !listener.activity.autoDealt) {
                listener.activity.showNoCardsMessage();
                listener.activity.autoDealt = true;
            }
        }
    }
}
