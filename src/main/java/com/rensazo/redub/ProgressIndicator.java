/*
 * Draws a solid bar across the left part of the view, sized by the ratio of pos to len. setValues
 * stores both values and invalidates the view so that onDraw repaints it.
 */
package com.rensazo.redub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressIndicator extends View {
	private Paint mBarPaint;
	private float mPos = 0, mLen = 100;

	public ProgressIndicator(Context context) {
		super(context);
		init(context);
	}
	public ProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	private void init(Context context) {
		mBarPaint = new Paint();
		mBarPaint.setColor(context.getResources().getColor(R.color.progress_indicator));
		mBarPaint.setStyle(Paint.Style.FILL);
	}
	public void setValues(float pos, float len) {
		mPos = pos;
		mLen = len;
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: pos 30, len 120 and width 400 draw a bar 100 pixels wide; a zero or negative
		// value on either side draws nothing.
		if ((mPos > 0) && (mLen >0)) canvas.drawRect(0, 0, getWidth() * mPos / mLen, getHeight(), mBarPaint);
	}
}
