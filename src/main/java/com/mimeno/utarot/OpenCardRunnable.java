/*
 * Posted by a tap on an opened card in the result stage, it opens that card's result.
 */
package com.mimeno.utarot;

class OpenCardRunnable implements Runnable {
    final CardClickListener listener;

    OpenCardRunnable(CardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.openResult(listener.card);
    }
}
