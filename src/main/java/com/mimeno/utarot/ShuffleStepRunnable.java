/*
 * Advances the shuffle animation by one tick on the UI thread. Until the activity's tapUntil time,
 * each flying card gets a small random nudge to velocity and spin, moves, and drags nearby cards
 * along. In the last 500 ms motion is damped while layoutCards gets a rising blend value. Once the
 * time is reached the timer is cancelled and, if still shuffling, the player is asked to choose.
 */
package com.mimeno.utarot;

class ShuffleStepRunnable implements Runnable {

    final ShuffleTimerTask task;

    ShuffleStepRunnable(ShuffleTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Reaching the deadline ends the loop; the state check skips the next stage if the
        // activity has already left shuffling.
        if (now >= task.activity.tapUntil) {
            task.timer.cancel();
            if (task.activity.state == SpreadActivity.SpreadState.SHUFFLING) {
                task.activity.board.setOnTouchListener(null);
                task.activity.startPlayerChoose();
            }
            return;
        }
        // During the last 500 ms the card motion slows down
        boolean fading = now > task.activity.tapUntil - 500L;
        // fade falls linearly from 1 to 0 over the last 500 ms: 250 ms before tapUntil it is 1 -
        // 250/500 = 0.5, so layoutCards gets 0.5.
        float fade = fading ? 1.0f - ((now - task.activity.tapUntil + 500L) / 500.0f) : 1.0f;
        if (fading) {
            task.activity.layoutCards(true, true, 1.0f - fade);
        }
        for (SpreadActivity.FlyingCard p : task.activity.flyingCards) {
            if (fading) {
                // The factor is applied again every tick, so the damping compounds toward a stop.
                p.vx *= fade;
                p.vy *= fade;
                p.spin *= fade;
            } else {
                p.vx += task.random.nextFloat() * 0.4f - 0.2f;
                p.vy += task.random.nextFloat() * 0.4f - 0.2f;
                p.spin += task.random.nextFloat() - 0.5f;
            }
            // Clamped to ±0.6 after the nudge; velocity pushed onto a card already handled this
            // tick stays unclamped until the next tick.
            p.vx = p.vx < -0.6f ? -0.6f : p.vx > 0.6f ? 0.6f : p.vx;
            p.vy = p.vy < -0.6f ? -0.6f : p.vy > 0.6f ? 0.6f : p.vy;
            p.x += 0.02f * p.vx;
            p.y += 0.02f * p.vy;
            p.rotation += p.spin;
            // Rotation bounces between -30 and 30 by flipping spin at either limit.
            if (p.rotation > 30.0f) {
                p.spin = -p.spin;
                p.rotation = 30.0f;
            }
            if (p.rotation < -30.0f) {
                p.spin = -p.spin;
                p.rotation = -30.0f;
            }
            // Cards near this one are pushed along with it
            float r = 0.2f * task.activity.cardAreaWidth;
            float rsq = r * r;
            for (SpreadActivity.FlyingCard q : task.activity.flyingCards) {
                if (p != q) {
                    float dx = p.pixelX - q.pixelX;
                    float dy = p.pixelY - q.pixelY;
                    float dsq = dx * dx + dy * dy;
                    if (dsq < rsq) {
                        // At half the radius dsq/rsq is 0.25, so falloff is 0.75, drag 0.0015 and
                        // push 0.1125 of p's velocity.
                        float falloff = 1.0f - dsq / rsq;
                        float drag = 0.002f * falloff;
                        float push = falloff * 0.15f;
                        q.x += drag * p.vx;
                        q.y += drag * p.vy;
                        q.vx += push * p.vx;
                        q.vy += push * p.vy;
                    }
                }
            }
        }
        // Views are positioned in a separate pass, after every card has moved.
        for (SpreadActivity.FlyingCard p : task.activity.flyingCards) {
            task.activity.positionFlyingCard(p, 0.1f);
        }
    }
}
