/*
 * Home screen activity: it shows a background picture fitted to the screen, either the VIP promo
 * or the VIP status, and buttons that lead to the deck list, saved readings, spreads, about, the
 * website and settings. onStart rebuilds the layout each time the screen becomes visible. A
 * runnable posted from onStart sizes the background once the views are measured, and onStop frees
 * that bitmap, so the bitmap is held only while the screen is started. The saved and spreads
 * buttons stay disabled until a deck is selected. The inherited showConsentOnLoad flag is set in
 * onStart while startup consent is not yet handled, and cleared in onPause.
 */
package com.mimeno.utarot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ui.Drawables;
import ui.Ids;
import ui.Layouts;
import ui.Menus;
import ui.Strings;

public class MainActivity extends BaseActivity {
	/**
	 * Background bitmap: replaced on each layout pass, recycled in onStop, and null while the
	 * screen is stopped.
	 */
	Bitmap backgroundBitmap = null;
	private boolean startupDone = false;

	/**
	 * Used when a screen needs a deck but none is selected: it opens the deck list and shows the
	 * deckFirst toast on top of it.
	 */
	private void openDecksFirstTime() {
		Intent intent = new Intent(this, DecksActivity.class);
		startActivity(intent);
		UApp.showToastRes(this, Strings.deckFirst, true);
	}

	public void onClickAbout(View view) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	public void onClickDeck(View view) {
		Intent intent = new Intent(this, DecksActivity.class);
		startActivity(intent);
	}

	public void onClickSaved(View view) {
		// Saved readings need a selected deck; without one the user is sent to choose a deck
		// instead.
		if (UApp.instance.deckStore.getSelectedDeck() == null) {
			openDecksFirstTime();
		} else {
			Intent intent = new Intent(this, SavedActivity.class);
			startActivity(intent);
		}
	}

	public void onClickSpreads(View view) {
		if (UApp.instance.deckStore.getSelectedDeck() == null) {
			openDecksFirstTime();
		} else {
			Intent intent = new Intent(this, SpreadsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Startup counts as handled once UApp reports that the consent information has been updated.
	 */
	private boolean isStartupHandled() {
		return UApp.instance.consentInfoUpdated;
	}

	public void onClickVIP(View view) {
		UApp.instance.logEvent("show_vip", "click_vip");
		UApp.showVipDialog(this);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Only the consent refresh happens here; the layout is built in onStart so it is redone
	    // whenever the activity restarts.
	    updateConsentInfo();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    inflateSearchMenu(Menus.main, menu);
	    menu.findItem(Ids.menuWebsite).setVisible(true);
	    menu.findItem(Ids.menuSettings).setVisible(true);
		setHiddenMenuIds(new int[]{Ids.menuWebsite});
	    return true;
    }

	@Override
	public void onDestroy() {
		// UApp is told before the framework teardown in super.onDestroy.
		UApp.logDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == Ids.menuWebsite) {
			UApp.instance.openWebsite(this);
			return true;
		}
		if (id == Ids.menuSettings) {
			Intent intent = new Intent(this, PrefsActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
	    super.onPause();
		// Clears the request so consent is not shown on a later load unless onStart sets the flag
		// again.
		showConsentOnLoad = false;
    }

	@Override
	public void onResume() {
		super.onResume();
		UApp.instance.billing.resume();
	}

	@Override
    protected void onStart() {
	    super.onStart();
		applyDefaultLocale();
		// When a blocking dialog is shown, the main layout is not built and the rest of this
		// method is skipped.
		if (showBlockingDialog()) return;

		setContentLayout(Layouts.main, false);

		final ImageView backgroundView = (ImageView) findViewById(Ids.backgroundView);
		final View padContainer = findViewById(Ids.padContainer);

		// Posting defers the sizing until after layout, when the view's width and height are
		// known.
		backgroundView.post(new Runnable() {
			@Override
			public void run() {
				int i, w, h, iw, ih, orientedW, orientedH, rw, rh;
				boolean swapSides = false;
				float scale;

				w = backgroundView.getWidth();
				h = backgroundView.getHeight();

				// A bitmap left from an earlier pass is recycled before a fresh one is decoded.
				if (backgroundBitmap != null) {
					backgroundBitmap.recycle();
					UApp.instance.logger.release(backgroundBitmap);
				}

				backgroundBitmap = UApp.decodeRawResource(Drawables.background);
				iw = backgroundBitmap.getWidth();
				ih = backgroundBitmap.getHeight();
				// In a landscape view the image is rotated -90 degrees so its long side follows
				// the view's width; orientedW and orientedH are its size in that rotated frame.
				if (w > h) swapSides = true;

				Matrix matrix = new Matrix();
				// resize image
				orientedW = iw;
				orientedH = ih;
				if (swapSides) {
					matrix.postRotate(-90);
					orientedW = ih;
					orientedH = iw;
				}
				// The scale first fills the height, then shrinks to the width if the image would
				// overflow it. Example: portrait view 1080x1920 with a 1200x2000 image; 1920/2000
				// = 0.96 gives width 1152 > 1080, so scale becomes 1080/1200 = 0.9.
				scale = h / (float)orientedH;
				if (scale * orientedW > w) scale = w / (float)orientedW;
				// A shrink of more than 5 percent downscales the bitmap itself, and the matrix
				// then draws it at scale 1; in the example rw=1080 and rh=1800. Otherwise the
				// original bitmap is kept and the matrix does the scaling.
				if (scale < 0.95f) {
					rw = (int)(iw * scale);
					rh = (int)(ih * scale);
					if (rw < 1) rw = 1;
					if (rh < 1) rh = 1;
					// A new bitmap is made only when both sides change size.
					if (rw != iw && rh != ih) {
						Bitmap newBitmap = Bitmap.createScaledBitmap(backgroundBitmap, rw, rh, true);
						backgroundBitmap.recycle();
						backgroundBitmap = newBitmap;
					}
					scale = 1;
					// rw and rh are swapped into the rotated frame so they match the on-screen
					// width and height.
					if (swapSides) {
						i = rw;
						rw = rh;
						rh = i;
					}
				} else {
					// Smaller shrinks or enlargements keep the bitmap, and only its oriented size
					// is used for centring.
					rw = orientedW;
					rh = orientedH;
				}
				UApp.instance.logger.track(backgroundBitmap);

				// Centring offsets: in the portrait example, dx = 0.5*(1080-1080) = 0 and dy =
				// 0.5*(1920-1800) = 60.
				float dx = 0.5f * (w - scale * rw);
				float dy = 0.5f * (h - scale * rh);
				float ty = dy;
				// Landscape example: view 1920x1080 with the same image gives an oriented size of
				// 2000x1200 and a scale of 0.9. The bitmap becomes 1080x1800 and is swapped to
				// rw=1800, rh=1080, so dx=60, dy=0 and ty=1080. That ty brings the rotated image,
				// which spans y from -1080 to 0, back into view.
				if (swapSides) {
					// A rotated image wider than the view is pinned to the left edge instead of
					// getting a negative offset.
					if (dx < 0) dx = 0;
					// the rotated image is translated by its bottom edge
					ty += scale * rh;
				}
				// position photo in the background
				matrix.postScale(scale, scale);
				matrix.postTranslate(dx, ty);
				backgroundView.setScaleType(ImageView.ScaleType.MATRIX);
				backgroundView.setImageMatrix(matrix);
				backgroundView.setImageBitmap(backgroundBitmap);

				// position cornerIcon
				View cornerIcon = MainActivity.this.findViewById(Ids.cornerIcon);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cornerIcon.getLayoutParams();
				// The icon is placed inward from the image's top-right corner: margins of 24 and
				// 18, multiplied by scale, are added to the image's offsets from the view edges.
				params.rightMargin = (int)(dx + scale * 24);
				params.topMargin = (int)(dy + scale * 18);
				cornerIcon.setLayoutParams(params);

				// Container height minus the height it would have at the image's aspect ratio; a
				// positive rest is split between top and bottom. Example: a 1000x2000 container
				// with rw=1080 and rh=1800 gives 1000*1800/1080 = 1666, so i = 334, padded as 167
				// above and 167 below. A negative rest gives no padding.
				i = padContainer.getHeight() - padContainer.getWidth() * rh / rw;

				if (i > 0) i /= 2; else i = 0;

				padContainer.setPadding(0, i, 0, i);
			}
		});

		// Exactly one of the promo view and the active-VIP view is visible.
		boolean isVip = UApp.instance.isVip();
		findViewById(Ids.vipPromo).setVisibility(isVip ? View.GONE : View.VISIBLE);
		findViewById(Ids.vipActive).setVisibility(isVip ? View.VISIBLE : View.GONE);

		UApp.applyTextStyleById(this, Ids.savedButton, 18, false);
		UApp.applyTextStyleById(this, Ids.spreadsButton, 18, false);
		UApp.applyTextStyleById(this, Ids.deckHint, 18, false);
		UApp.applyTextStyleById(this, Ids.chooseDeckButton, 18, false);

		// Without a deck, the choose-deck button replaces the hint and the saved and spreads
		// buttons are disabled.
		boolean deckSelected = (UApp.instance.deckStore.getSelectedDeck() != null);
		findViewById(Ids.chooseDeckButton).setVisibility(deckSelected ? View.GONE : View.VISIBLE);
		findViewById(Ids.deckHint).setVisibility(deckSelected ? View.VISIBLE : View.GONE);
		findViewById(Ids.savedButton).setEnabled(deckSelected);
		findViewById(Ids.spreadsButton).setEnabled(deckSelected);

        if (!isStartupHandled()) {
			showConsentOnLoad = true;
		}
    }

	@Override
	protected void onStop() {

		// The ImageView lets go of the bitmap before it is recycled. Nulling the field stops the
		// next layout pass from recycling it a second time.
		if (backgroundBitmap != null) {
			ImageView backgroundView = (ImageView)findViewById(Ids.backgroundView);
			if (backgroundView != null) backgroundView.setImageBitmap(null);
			backgroundBitmap.recycle();
			UApp.instance.logger.release(backgroundBitmap);
			backgroundBitmap = null;
		}

		super.onStop();
	}
}
