/*
 * Waits for a card's deal animation to finish and then queues the step that lands it on the board;
 * the start and repeat callbacks do nothing. The entry, flying card and marker are only carried
 * for that step, where a null entry marks a fresh deal.
 */
package com.mimeno.utarot;

import android.view.animation.Animation;

class CardDealAnimationListener implements Animation.AnimationListener {

    final Spread.Card entry;
    final SpreadActivity.FlyingCard flyingCard;
    final SpreadActivity activity;
    final SpreadTemplate.Marker marker;

    CardDealAnimationListener(SpreadActivity activity, SpreadActivity.FlyingCard flyingCard, Spread.Card entry, SpreadTemplate.Marker marker) {
        this.activity = activity;
        this.flyingCard = flyingCard;
        this.entry = entry;
        this.marker = marker;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Queued on the board instead of run inside this animation callback; the placing step
        // removes the flying view from the board.
        activity.board.post(new CardPlaceRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
