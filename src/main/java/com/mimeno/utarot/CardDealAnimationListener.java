package com.mimeno.utarot;

import android.view.animation.Animation;

/**
 * entry is null for a new deal and set when placing an existing reading card.
 */
class CardDealAnimationListener implements Animation.AnimationListener {

    final Reading.CardEntry entry;
    final SpreadActivity.Particle particle;
    final SpreadActivity activity;
    final SpreadCatalog.ReadingOptions options;

    CardDealAnimationListener(SpreadActivity activity, SpreadActivity.Particle particle, Reading.CardEntry entry, SpreadCatalog.ReadingOptions options) {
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
