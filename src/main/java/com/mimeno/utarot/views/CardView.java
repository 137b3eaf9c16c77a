package com.mimeno.utarot.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mimeno.utarot.ArcanaCard;
import com.mimeno.utarot.Deck;
import com.mimeno.utarot.UApp;

import ui.Colors;

/**
 * Shows one rendered card. With cardFrame set, a frame is drawn around the image in the frame
 * colour of the bound Colors, else of the deck, unless the deck turns its frame off (frameSize
 * below 0).
 */
public class CardView extends ImageView {

	public interface RenderListener {
		void onRender(CardView view, Bitmap bitmap);
		void onDiscard(CardView view, Bitmap bitmap);
	}

	public static boolean cardFrame = true;

	Bitmap bitmap;
	Deck deck;
	Colors colors;
	int request;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF rect = new RectF();

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * A new bitmap owned by the caller, fitted into width x height.
	 */
	public static Bitmap render(Deck deck, int index, int width, int height) {
		return deck.getBitmap(index, width, height, true, true);
	}

	public void bind(Deck deck, int index, boolean reversed, Bitmap bitmap, int width, int height) {
		this.deck = deck;
		show(bitmap);
	}

	/**
	 * Renders off the UI thread, except the first bind of a screen, which is drawn at once. A
	 * result that arrives after the view was bound again goes to onDiscard.
	 */
	public void bind(Context context, final ArcanaCard card, final boolean reversed, final int width, final int height,
			boolean bound, Colors colors, final RenderListener listener) {
		this.deck = card.deck;
		this.colors = colors;
		final int req = ++request;
		if (!bound) {
			show(card.deck.scaledBitmap(card.cardIndex, width, height, true, true, false, reversed));
			listener.onRender(this, bitmap);
			return;
		}
		final Handler handler = new Handler(context.getMainLooper());
		UApp.instance.getTaskRunner().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap b = card.deck.scaledBitmap(card.cardIndex, width, height, true, true, false, reversed);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (req == request) {
							show(b);
							listener.onRender(CardView.this, b);
						} else {
							listener.onDiscard(CardView.this, b);
						}
					}
				});
			}
		});
	}

	void show(Bitmap b) {
		bitmap = b;
		setImageBitmap(b);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Detaches the bitmap before the caller recycles it.
	 */
	public void clearImage() {
		request++;
		show(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cardFrame && bitmap != null && deck != null && deck.frameSize >= 0) {
			float w = Math.max(deck.frameSize, 2) * getResources().getDisplayMetrics().density;
			rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			getImageMatrix().mapRect(rect);
			rect.offset(getPaddingLeft(), getPaddingTop());
			rect.inset(w / 2, w / 2);
			paint.setStrokeWidth(w);
			paint.setColor(colors != null ? colors.frame : 0xFF000000 | deck.frameColor);
			canvas.drawRoundRect(rect, rect.width() * 0.06f, rect.width() * 0.06f, paint);
		}
	}
}
