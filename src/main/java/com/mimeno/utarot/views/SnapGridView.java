package com.mimeno.utarot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid overlay for the template editor. Cell lines start at the origin and repeat every cell; each
 * cell is split into parts by fainter lines drawn with the theme alpha.
 */
public class SnapGridView extends View {

	float originX;
	float originY;
	int cellWidth;
	int cellHeight;
	int parts = 1;
	Paint cellPaint = new Paint();
	Paint partPaint = new Paint();

	public SnapGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cellPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
	}

	public void setColors(int lineColor, int alpha) {
		cellPaint.setColor(lineColor);
		partPaint.setColor((alpha << 24) | (lineColor & 0xFFFFFF));
		invalidate();
	}

	public void setGrid(float originX, float originY, int cellWidth, int cellHeight, int parts) {
		this.originX = originX;
		this.originY = originY;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.parts = parts;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cellWidth <= 0 || cellHeight <= 0 || parts <= 0)
			return;
		int w = getWidth();
		int h = getHeight();
		float stepX = (float)cellWidth/parts;
		float stepY = (float)cellHeight/parts;
		// Starts at the first grid line left of / above the view, so every line keeps its index.
		int i = (int)Math.floor(-originX/stepX);
		for (float x = originX + i*stepX; x <= w; i++, x = originX + i*stepX)
			canvas.drawLine(x, 0, x, h, i % parts == 0 ? cellPaint : partPaint);
		i = (int)Math.floor(-originY/stepY);
		for (float y = originY + i*stepY; y <= h; i++, y = originY + i*stepY)
			canvas.drawLine(0, y, w, y, i % parts == 0 ? cellPaint : partPaint);
	}
}
