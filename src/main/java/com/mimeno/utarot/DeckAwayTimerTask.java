/*
 * Each Timer tick only posts a DeckAwayStepRunnable to the activity's UI thread, where the layout
 * and views are changed.
 */
package com.mimeno.utarot;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ticks on the Timer thread. until is compared to System.currentTimeMillis().
 */
class DeckAwayTimerTask extends TimerTask {
    final Timer timer;
    final SpreadActivity activity;
    final long until;

    DeckAwayTimerTask(SpreadActivity activity, long until, Timer timer) {
        this.activity = activity;
        this.until = until;
        this.timer = timer;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new DeckAwayStepRunnable(this));
    }
}
