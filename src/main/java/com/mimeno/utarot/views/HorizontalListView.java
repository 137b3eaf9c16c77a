package com.mimeno.utarot.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal strip of adapter rows, all as wide as the first one. Only the visible rows exist;
 * rows that leave the strip are handed back to the adapter as convertView.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	ListAdapter adapter;
	/** Scroll offset in pixels and the adapter position of child 0. */
	int offset = 0;
	int first = 0;
	int itemWidth = 0;
	ArrayList<View> scrap = new ArrayList<View>();
	Scroller scroller;
	GestureDetector gestures;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				getParent().requestDisallowInterceptTouchEvent(true);
				offset += (int) dx;
				fill();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				scroller.fling(offset, 0, (int) -vx, 0, 0, maxOffset(), 0, 0);
				postOnAnimation(flinger);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, first + i, adapter.getItemId(first + i));
						return true;
					}
				}
				return false;
			}
		});
	}

	Runnable flinger = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				offset = scroller.getCurrX();
				fill();
				postOnAnimation(this);
			}
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		relayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToPosition(position);
	}

	/**
	 * Centres the row as far as the ends allow. The count is read anew.
	 */
	public void scrollToPosition(int position) {
		scroller.forceFinished(true);
		if (itemWidth == 0) {
			relayout();
		}
		offset = position * itemWidth + (itemWidth - getWidth()) / 2;
		relayout();
	}

	/**
	 * Binds the visible rows again from the adapter, keeping the scroll offset.
	 */
	public void relayout() {
		while (getChildCount() > 0) {
			recycle(0);
		}
		fill();
		requestLayout();
		invalidate();
	}

	int maxOffset() {
		return Math.max(0, adapter.getCount() * itemWidth - getWidth());
	}

	void recycle(int index) {
		scrap.add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	View obtain(int position, int index) {
		View view = adapter.getView(position, scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1), this);
		LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		addViewInLayout(view, index, lp, true);
		view.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemWidth = view.getMeasuredWidth();
		return view;
	}

	/**
	 * Drops the rows that left the strip, adds the ones that came in, and places them all.
	 */
	void fill() {
		if (adapter == null || getWidth() == 0) {
			return;
		}
		int count = adapter.getCount();
		if (itemWidth == 0 && count > 0) {
			obtain(0, 0);
			recycle(0);
		}
		offset = Math.max(0, Math.min(offset, maxOffset()));
		int w = Math.max(itemWidth, 1);
		while (getChildCount() > 0 && (first + 1) * w - offset <= 0) {
			recycle(0);
			first++;
		}
		while (getChildCount() > 0 && (first + getChildCount() - 1) * w - offset >= getWidth()) {
			recycle(getChildCount() - 1);
		}
		if (getChildCount() == 0) {
			first = Math.min(offset / w, Math.max(count - 1, 0));
		}
		while (getChildCount() > 0 && first > 0 && first * w - offset > 0) {
			first--;
			obtain(first, 0);
		}
		while (first + getChildCount() < count && (first + getChildCount()) * w - offset < getWidth()) {
			obtain(first + getChildCount(), getChildCount());
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = getPaddingLeft() + (first + i) * w - offset;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getChildCount() > 0 ? getChildAt(0).getMeasuredHeight() + getPaddingTop() + getPaddingBottom() : 0;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		fill();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}
}
