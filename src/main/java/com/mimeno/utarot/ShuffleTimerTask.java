/*
 * Fires on the timer's background thread and hands each tick to the UI thread as a shuffle step.
 * That step shares this task's random source and cancels the timer once the shuffle time runs out.
 */
package com.mimeno.utarot;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class ShuffleTimerTask extends TimerTask {

    final Timer timer;
    final Random random;
    final SpreadActivity activity;

    ShuffleTimerTask(SpreadActivity activity, Timer timer, Random random) {
        this.activity = activity;
        this.timer = timer;
        this.random = random;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new ShuffleStepRunnable(this));
    }
}
