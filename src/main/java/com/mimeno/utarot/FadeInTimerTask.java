package com.mimeno.utarot;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ticks on the Timer thread. until is compared to System.currentTimeMillis().
 */
class FadeInTimerTask extends TimerTask {
    final Timer timer;
    final SpreadActivity activity;
    final long until;

    FadeInTimerTask(SpreadActivity activity, long until, Timer timer) {
        this.activity = activity;
        this.until = until;
        this.timer = timer;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new FadeInStepRunnable(this));
    }
}
