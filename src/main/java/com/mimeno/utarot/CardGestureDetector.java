/*
 * The activity feeds every touch to handleTouch, which passes it to a GestureDetector. On a double
 * tap, show hit-tests the bound views, and for the first hit open renders that card at screen size
 * into a full-screen dialog. The dialog field is both the open window and the "showing" flag: open
 * sets it, and only the dismiss listener clears it, after freeing the bitmap and before reporting
 * back through the callback. swallow ties the double tap to the end of its gesture.
 */
package com.mimeno.utarot;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Card zoom: a double tap on a bound view shows its card over the whole screen, and a tap or
 * back closes it. A single tap stays with the view, which has its own onClick.
 */
public class CardGestureDetector {
    public interface ZoomCallback {
        void onShow();
        void onDismiss();
    }

    /**
     * The card that one bound view zooms to.
     */
    static class Trigger {
        Deck deck;
        int cardIndex;
        boolean reversed;
    }

    Activity activity;
    ZoomCallback callback;
    GestureDetector detector;
    /**
     * Weak keys let a bound view be collected once nothing else holds it, and its binding goes
     * with it.
     */
    Map<View, Trigger> triggers = new WeakHashMap<View, Trigger>();
    Dialog dialog;
    /**
     * Set when a double tap opened a zoom, cleared at that gesture's UP or CANCEL.
     */
    boolean swallow;

    public CardGestureDetector(Activity activity, ZoomCallback callback) {
        this.activity = activity;
        this.callback = callback;
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return show(e);
            }
        });
    }

    /**
     * A view keeps one binding; binding it again replaces the card.
     */
    public void bindZoomTrigger(View view, Deck deck, int cardIndex, boolean reversed) {
        Trigger t = new Trigger();
        t.deck = deck;
        t.cardIndex = cardIndex;
        t.reversed = reversed;
        triggers.put(view, t);
    }

    /**
     * Sees every touch of the activity first. After the double tap, the rest of that gesture is
     * consumed too, so the view under it gets no second click.
     */
    public boolean handleTouch(MotionEvent event) {
        // The detector sees every event, even while swallowing, so it keeps track of each gesture;
        // swallow is read before it is cleared, so the UP that ends the double-tap gesture is
        // still consumed.
        boolean used = detector.onTouchEvent(event) || swallow;
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            swallow = false;
        }
        return used;
    }

    boolean show(MotionEvent e) {
        // While a zoom is open, a further double tap opens nothing and is not consumed.
        if (isShowing()) {
            return false;
        }
        int[] pos = new int[2];
        for (Map.Entry<View, Trigger> entry : triggers.entrySet()) {
            View v = entry.getKey();
            v.getLocationInWindow(pos);
            // Hidden views are skipped; the event point is tested against the view's rectangle at
            // its window location, half-open at the right and bottom edges.
            if (v.isShown() && e.getX() >= pos[0] && e.getX() < pos[0] + v.getWidth()
                    && e.getY() >= pos[1] && e.getY() < pos[1] + v.getHeight()) {
                open(entry.getValue());
                swallow = true;
                return true;
            }
        }
        return false;
    }

    void open(Trigger t) {
        // The callback hears of the zoom before the bitmap is built.
        callback.onShow();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final Bitmap bitmap = t.deck.scaledBitmap(t.cardIndex, dm.widthPixels, dm.heightPixels, true, true, false, t.reversed);
        // Tracked here and released in the dismiss listener, after recycle.
        UApp.instance.logger.track(bitmap);

        final ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        // ARGB with alpha 0xE0: a nearly opaque black behind the card.
        image.setBackgroundColor(0xE0000000);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap and back both end in a dismiss, so the listener below runs for either.
                onClose();
            }
        });

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(image);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Cleared first, so isShowing is already false when the callback runs.
                dialog = null;
                // The view lets go of the bitmap before it is recycled, so it never draws a
                // recycled bitmap.
                image.setImageBitmap(null);
                bitmap.recycle();
                UApp.instance.logger.release(bitmap);
                callback.onDismiss();
            }
        });
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null;
    }

    public void onClose() {
        // With no zoom open, this does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
