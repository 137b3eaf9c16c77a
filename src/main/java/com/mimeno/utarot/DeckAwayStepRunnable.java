/*
 * One animation tick on the UI thread: it either ends the animation at until or lays the cards out
 * at an eased time t and redraws.
 */
package com.mimeno.utarot;

class DeckAwayStepRunnable implements Runnable {
    final DeckAwayTimerTask task;

    DeckAwayStepRunnable(DeckAwayTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Once until passes, the timer stops and the spread is cleared.
        if (now >= task.until) {
            task.timer.cancel();
            task.activity.clearSpread();
            return;
        }
        // Cosine easing over the final second
        double progress = (now - task.until + 1000L) / 1000.0f;
        float t = (float) ((1.0 - Math.cos(progress * Math.PI)) * 0.5);
        task.activity.layoutCards(true, false, t);
        // Decorations and flying cards follow the layout every tick.
        for (SpreadActivity.PlacedView d : task.activity.placedViews) {
            task.activity.layoutPlacedView(d);
        }
        for (SpreadActivity.FlyingCard p : task.activity.flyingCards) {
            task.activity.positionFlyingCard(p, 0.0f);
        }
        // One invalidate per tick redraws the board at the new positions.
        task.activity.board.invalidate();
    }
}
