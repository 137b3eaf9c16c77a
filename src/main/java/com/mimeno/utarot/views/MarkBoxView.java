/*
 * Draws a rounded box that fills the padded area, with a translucent fill and a gray outline, and
 * draws a triangular mark inside it when marked is set. All of it is turned by the inherited
 * rotation about the centre of the client area.
 */
package com.mimeno.utarot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import util.Utils;

public class MarkBoxView extends RotatableView {
	
	RectF bounds = new RectF();
	int fillColor = 0x20000000;
	int strokeColor = 0xFF808080;
	Paint paint;
	Path markPath = null;
	
	boolean marked = false;
	
	public MarkBoxView(Context ctx) {
		super(ctx);
		initPaint(ctx);
	}

	protected void initPaint(Context ctx){
		paint = new Paint();
		paint.setAntiAlias(true);		
		float density = ctx.getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(density * 1.5f);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getClientW();
		int h = getClientH();
		if (w <= 0 || h <= 0) {
			return;
		}
		
		float paddingLeft = getPaddingLeft();
		float paddingTop = getPaddingTop();
		bounds.left = paddingLeft;
		bounds.top = paddingTop;
		bounds.right = paddingLeft + w;
		bounds.bottom = paddingTop + h;
		
		// The corner radius is 10% of the client width, so a width of 100 gives radius 10.
		float rxy = 0.1f*w;
		
		boolean rotated = isRotated();
		
		// The save here is paired with the restore at the end, and both depend on the same rotated
		// value so the canvas stack stays balanced.
		if(rotated){
			canvas.save();
			canvas.rotate(this.rotation, w*.5f+paddingLeft, h*.5f+paddingTop);				
		}
		
		paint.setStyle(Paint.Style.FILL);		
		paint.setColor(fillColor);
		canvas.drawRoundRect(bounds, rxy, rxy, paint);
		
		paint.setColor(strokeColor);
		if(marked){
			// This single value serves as both the x and y of one vertex and as the y of another,
			// so the mark's shape is set by the width and left padding only.
			float mark = 0.3f*w + paddingLeft; 
			// markPath is non-null here because setMarked creates it whenever marked is set.
			markPath.reset();
			markPath.setFillType(Path.FillType.EVEN_ODD);
			markPath.moveTo(paddingLeft + w * 0.5f, paddingTop + h * 0.12f);
			markPath.lineTo(mark, mark);
			markPath.lineTo(paddingLeft + w * 0.7f, mark);
			markPath.close();				
			canvas.drawPath(markPath, paint);
		}
		
		paint.setStyle(Paint.Style.STROKE);		
		canvas.drawRoundRect(bounds, rxy, rxy, paint);		
				
		if(rotated){
			canvas.restore();
		}
	}
	
	public void setColor(int color){
		fillColor = Utils.combine(0x20000000, color);
		strokeColor = Utils.combine(0xFF808080, color);
		invalidate();
	}
	
	public void setMarked(boolean set){
		marked = set;
		// The path is allocated once, the first time the box is marked, and is reset and reused on
		// every draw after that.
		if(marked && markPath == null){
			markPath = new Path();
		}
		invalidate();
	}
	
	
	
}
