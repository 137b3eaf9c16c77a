package com.mimeno.utarot;

import android.view.animation.Animation;

/**
 * entry is null for a new deal and set when placing an existing reading card.
 */
class CardDealAnimationListener implements Animation.AnimationListener {

    final Spread.Card entry;
    final SpreadActivity.FlyingCard particle;
    final SpreadActivity activity;
    final SpreadTemplate.Marker options;

    CardDealAnimationListener(SpreadActivity activity, SpreadActivity.FlyingCard particle, Spread.Card entry, SpreadTemplate.Marker options) {
        this.activity = activity;
        this.particle = particle;
        this.entry = entry;
        this.options = options;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Posting defers removing views until the animation callback has returned.
        activity.board.post(new CardPlaceRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
