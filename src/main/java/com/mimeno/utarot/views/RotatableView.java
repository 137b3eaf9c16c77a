/*
 * Base view that holds a rotation angle in degrees and a Matrix that subclasses reuse for drawing.
 * It filters touch events so that a gesture reaches the normal View handling only if its DOWN
 * lands inside the client rectangle. The rectangle is tested after undoing the rotation.
 */
package com.mimeno.utarot.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public abstract class RotatableView extends View {


	/**
	 * Returns half of the larger value, using integer division, so (30, 50) gives 25.
	 */
	public static int maxHalf(int a, int b) {
		return Math.max(a, b) / 2;
	}

	/**
	 * The same matrix is overwritten by subclass onDraw calls and by the touch mapping in
	 * dispatchTouchEvent, so neither can rely on its previous contents.
	 */
	protected Matrix rotateMatrix = new Matrix();

	float rotation = 0.0f;

	boolean touchCaptured = false;

	public RotatableView(Context context) {
		super(context);
	}

	public boolean isRotated() {
		return (rotation > 0.1f || rotation < -0.1f);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// CANCEL falls through to UP, so both end a captured gesture and both are rejected when
		// nothing was captured.
		case MotionEvent.ACTION_CANCEL:

		case MotionEvent.ACTION_UP:
			if (!touchCaptured) {
				return false;
			}
			touchCaptured = false;
			break;
		case MotionEvent.ACTION_DOWN:			
			int paddingLeft = getPaddingLeft();
			int paddingTop = getPaddingTop();

			int w = getClientW();
			int h = getClientH();
			RectF bounds = new RectF(paddingLeft, paddingTop, paddingLeft + w,
					paddingTop + h);

			float x = event.getX();
			float y = event.getY();

			// map the touch point back into the unrotated client area
			if (isRotated()) {
				float[] pts = new float[] {
						x - paddingLeft, y - paddingTop
						};
				// The rotation is applied about the centre in client coordinates, which is why
				// padding is subtracted before mapping the point and added back afterwards.
				rotateMatrix.setRotate(-rotation, w * 0.5f,
						h * 0.5f);
				rotateMatrix.mapPoints(pts);
				x = pts[0] + paddingLeft;
				y = pts[1] + paddingTop;
			}
			if (bounds.contains(x, y)) {
				touchCaptured = true;
			}else{
				return false;
			}
			
			break;			
		case MotionEvent.ACTION_MOVE:
			if (!touchCaptured) {
				return false;
			}break;
		// Any other action type passes straight through, whether or not a gesture was captured.
		default:
			return super.dispatchTouchEvent(event);
		}
		
		return super.dispatchTouchEvent(event);
		
	}

	protected int getClientH() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	protected int getClientW() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	public void setRotate(float degrees) {
		rotation = degrees;
		invalidate();
	}

}
