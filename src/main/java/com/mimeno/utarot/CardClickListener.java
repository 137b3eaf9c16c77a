/*
 * Handles taps on a placed card by checking the spread's state together with the card's own state.
 * In the result stage a closed card is revealed, while an open one is raised and then shown in
 * detail. In the card-entry stage an open card is raised and then opens the card picker. The
 * detail and picker steps are posted to the board as separate runnables that read back this
 * listener's fields.
 */
package com.mimeno.utarot;

import android.view.View;

import com.mimeno.utarot.views.FlipImageView;

class CardClickListener implements View.OnClickListener {
    final SpreadActivity.SpreadCard card;
    final FlipImageView flipView;
    final SpreadActivity activity;

    CardClickListener(SpreadActivity activity, SpreadActivity.SpreadCard card, FlipImageView flipView) {
        this.activity = activity;
        this.card = card;
        this.flipView = flipView;
    }

    @Override
    public void onClick(View v) {
        // Pairings not matched below, such as a closed card in the entry stage, are ignored.
        if (activity.state == SpreadActivity.SpreadState.RESULT && card.state == SpreadActivity.CardState.CLOSED) {
            activity.revealCard(card);
        } else if (activity.state == SpreadActivity.SpreadState.RESULT && card.state == SpreadActivity.CardState.OPENED) {
            activity.bringToFrontAndLayout(flipView);
            // The result is opened from the board's message queue, after this click callback
            // returns.
            activity.board.post(new OpenCardRunnable(this));
        } else if (activity.state == SpreadActivity.SpreadState.ENTERCARD && card.state == SpreadActivity.CardState.OPENED) {
            activity.bringToFrontAndLayout(flipView);
            activity.board.post(new EnterCardRunnable(this));
        }
    }
}
