/*
 * Shows one of two bitmaps, scaled to fit the padded area and turned by the inherited rotation,
 * and flips between them with a two-stage 3D animation. flip() runs the first half, which turns
 * the image from 0 to -90 degrees while its depth moves from 0 to the zoom value. When that ends,
 * FlipEndListener swaps the bitmap and starts the second half, from 90 back to 0 with depth
 * returning to 0. ResetFlagListener then clears animating, which flip() checks so that no new flip
 * starts while one is running.
 */
package com.mimeno.utarot.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class FlipImageView extends RotatableView {
	
	/**
	 * Each frame, degrees and depth are set by linear interpolation; at interpolatedTime 0.5 from
	 * 0 to -90 the angle is -45. The Camera is only created in initialize, which the Animation
	 * framework calls before applyTransformation runs.
	 */
	public static class FlipAnimation extends Animation {
		
		private Camera camera = null;
		
		private final float depthFrom;
		private final float depthTo;
		private final float fromDegrees;
		private final float pivotX;

		private final float pivotY;
		private boolean rotateAroundY = false;
		private final float roll;

		private final float toDegrees;

		public FlipAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, boolean rotateAroundY,
				float depthFrom, float depthTo, float tiltAngle) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.rotateAroundY = rotateAroundY;

			this.depthFrom = depthFrom;
			this.depthTo = depthTo;
			this.roll = tiltAngle;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float curDegrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			float curDepth = depthFrom + (depthTo - depthFrom) * interpolatedTime;

			Matrix m = t.getMatrix();
			camera.save();
			camera.translate(0, 0, curDepth);
			if (rotateAroundY) {
				camera.rotateY(curDegrees);
			} else {
				camera.rotateX(curDegrees);
			}
			camera.getMatrix(m);
			camera.restore();

			// Moving the origin to the pivot before the camera matrix and back after it makes the
			// turn happen about (pivotX, pivotY) rather than the top-left corner.
			m.preTranslate(-pivotX, -pivotY);
			m.postTranslate(pivotX, pivotY);

			// The roll is applied only beyond 0.1 degrees, the same threshold isRotated uses.
			// Unrotating before the flip and rotating after it tilts the flip axis so it matches a
			// card drawn at that angle.
			if (roll > 0.1f || roll < -0.1f) {
				m.preRotate(-roll, pivotX, pivotY);
				m.postRotate(roll, pivotX, pivotY);
			}

		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			camera = new Camera();
		}
	}

	private final class FlipEndListener implements Animation.AnimationListener {
		
		private boolean frontWasShown = false;

		public FlipEndListener(boolean frontWasShown) {
			this.frontWasShown = frontWasShown;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			swapFace(frontWasShown);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	private final class ResetFlagListener implements Animation.AnimationListener {
		
		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	private Bitmap frontFace = null;
	private Bitmap backFace = null;
	private Bitmap currentImage = null;

	private Paint paint;

	private boolean frontShown = true;
	private boolean animating = false;

	/**
	 * interpolator 1 selects linear timing, and any other value selects accelerate for the first
	 * half and decelerate for the second. direction 1 turns about Y, any other value about X.
	 * pivot 2 uses the top-left corner, 1 the centre and any other value the bottom-right corner.
	 * duration is the length of each half.
	 */
	private int interpolator = 1;
	private int direction = 1;
	private int pivot = 1;
	private long duration = 500;
	private float zoom = 0.0f;
	private boolean reversed = false;

	int imageWidth;
	int imageHeight;

	public FlipImageView(Context ctx, Bitmap front, Bitmap back, boolean showFront) {
		super(ctx);
		initPaint();

		frontShown = showFront;
		setFrontFace(front);
		setBackFace(back);
	}

	private void animateRotation(float from, float to) {
		animating = true;

		int width = getWidth();
		int height = getHeight();

		// For example, width 200 and height 100 with pivot 1 give a pivot at (100, 50).
		float px = pivot == 2 ? 0 : (pivot == 1 ? width * 0.5f : width);
		float py = pivot == 2 ? 0 : (pivot == 1 ? height * 0.5f : height);

		FlipAnimation anim = new FlipAnimation(from, to, px, py, direction == 1, 0, zoom, rotation);
		anim.setDuration(duration);

		if (interpolator == 1) {
			anim.setInterpolator(new LinearInterpolator());
		} else {
			anim.setInterpolator(new AccelerateInterpolator());
		}

		// frontShown still holds the face shown before the flip here, because flip() toggles it
		// only after this call, so the listener swaps to the other face.
		anim.setAnimationListener(new FlipEndListener(frontShown));
		startAnimation(anim);
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	private void swapFace(boolean frontWasShown) {

		int width = getWidth();
		int height = getHeight();

		float px = pivot == 2 ? 0 : (pivot == 1 ? (width * 0.5f) : width);
		float py = pivot == 2 ? 0 : (pivot == 1 ? (height * 0.5f) : height);

		if (frontWasShown) {
			setImageBitmap(backFace);
		} else {
			setImageBitmap(frontFace);
		}

		// The new face starts edge-on at 90 and at the zoom depth, where the first half ended, so
		// the motion has no visible jump.
		FlipAnimation anim = new FlipAnimation(90, 0, px, py, direction == 1, zoom, 0, rotation);
		anim.setDuration(duration);
		if (interpolator == 1) {
			anim.setInterpolator(new LinearInterpolator());
		} else {
			anim.setInterpolator(new DecelerateInterpolator());
		}
		anim.setAnimationListener(new ResetFlagListener());
		startAnimation(anim);

	}

	private void setImageBitmap(Bitmap img) {
		currentImage = img;
		// A null bitmap gives a size of 0 by 0, and onDraw then draws nothing because currentImage
		// is null.
		imageWidth = (img == null ? 0 : img.getWidth());
		imageHeight = (img == null ? 0 : img.getHeight());
		invalidate();
	}

	public void flip() {
		if (!animating && frontFace != null && backFace != null) {
			if (frontShown) {
				animateRotation(0, -90);
			} else {
				animateRotation(0, -90);
			}
			// The flag is toggled as soon as the animation starts, so it names the face the flip
			// is heading to. setFrontFace and setBackFace use it to decide whether a new bitmap
			// should show at once.
			frontShown = !frontShown;
		}
	}

	public Bitmap getBackFace() {
		return backFace;
	}

	public Bitmap getFrontFace() {
		return frontFace;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (currentImage == null) {
			return;
		}

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();

		int w = getClientW();
		int h = getClientH();

		if (w <= 0 || h <= 0) {
			return;
		}

		// When the sizes match exactly, the scaling step is skipped. Otherwise the image is scaled
		// uniformly to fit: a 600x600 image in a 300x400 area gives min(0.5, 0.667) = 0.5.
		if (w == imageWidth && h == imageHeight) {
			rotateMatrix.reset();
		} else {
			float scale = Math.min((float) w / imageWidth, (float) h / imageHeight);
			rotateMatrix.setScale(scale, scale);
		}

		float rt = rotation;
		// The extra 180 degrees applies only to the front face, so with reversed set the front
		// face is drawn upside down while the back face is not.
		if (currentImage == frontFace && reversed) {
			rt += 180;
		}

		if (rt < -0.1f || rt > 0.1f) {
			rotateMatrix.postRotate(rt, w / 2, h / 2);
		}
		rotateMatrix.postTranslate(paddingLeft, paddingTop);

		canvas.drawBitmap(currentImage, rotateMatrix, paint);
	}

	/**
	 * The value is halved because each of the two animations runs for the stored duration. For
	 * example, 1000 ms gives 500 ms per half. Values of 20 or less are ignored.
	 */
	public void setAnimationDuration(long millis) {
		if (millis > 20) {
			duration = millis / 2;
		}
	}

	public void setBackFace(Bitmap back) {
		backFace = back;
		if (!frontShown) {
			setImageBitmap(backFace);
		}
	}

	public void setDirection(int value) {
		this.direction = value;
	}

	public void setFrontFace(Bitmap front) {
		frontFace = front;
		if (frontShown) {
			setImageBitmap(frontFace);
		}
	}

	public void setInterpolator(int value) {
		interpolator = value;
	}

	public void setPivot(int value) {
		pivot = value;
	}

	public void setReversed(boolean value) {
		reversed = value;
		invalidate();

	}

	public void setZoom(float value) {
		// The value is stored negated, and it becomes the depth at the middle of the flip, where
		// the first half ends and the second begins.
		this.zoom = -value;
	}

}
