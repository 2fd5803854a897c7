/*
 * Keeps an absolute range and a selected min..max inside it, whose length is held at or below
 * mMaxSel; setRange, the setNormalized methods and dragging all pass through the same clamps in
 * moveMin and moveMax. Values map linearly to x between barLeft and barLeft plus barWidth, inset
 * half a thumb from the padding so thumbs at both extremes stay fully visible. A down grabs the
 * nearer thumb and moves drag it; the listener hears onThumbPressed, then value changes either
 * during the drag or once at the release depending on setNotifyWhileDragging, then
 * onThumbReleased.
 */
package com.rensazo.redub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar with two thumbs selecting a sub-range (at most maxSelection long) of an absolute range,
 * plus a play-position marker. Thumb 1 is the min end, 2 the max end, 0 none.
 */
public class RangeBar extends View {
	private Drawable mThumbNormal, mThumbPressed;
	private Paint mLinePaint, mRangePaint, mMarkerPaint;
	private float mDensity;
	private int mThumbW, mThumbH;
	/**
	 * With these defaults and no setRange call, the whole 0..1 bar is selected.
	 */
	private float mAbsMin = 0, mAbsMax = 1, mMaxSel = 1;
	private float mSelMin = 0, mSelMax = 1;
	/**
	 * NaN means no marker; onDraw skips it.
	 */
	private float mMarker = Float.NaN;
	/**
	 * 1 or 2 while that thumb is dragged, 0 otherwise; onDraw shows the pressed drawable for it.
	 */
	private int mActiveThumb = 0;
	private boolean mNotifyWhileDragging = false;
	private OnRangeBarChangeListener mListener;

	public interface OnRangeBarChangeListener {
		/** Selection changed; activeThumb is 0 when changed by code rather than by dragging. */
		void onValuesChanged(RangeBar bar, float minValue, float maxValue, int activeThumb);

		void onThumbPressed(int activeThumb);

		void onThumbReleased(int activeThumb);
	}

	public RangeBar(Context context) {
		super(context);
		init(context);
	}
	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public RangeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	private void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mThumbNormal = loadDrawable(R.drawable.seek_thumb_normal);
		mThumbPressed = loadDrawable(R.drawable.seek_thumb_pressed);
		// size from the normal thumb, 32dp when it is missing or has no intrinsic size
		int def = (int) (32 * mDensity);
		mThumbW = (mThumbNormal != null && mThumbNormal.getIntrinsicWidth() > 0) ? mThumbNormal.getIntrinsicWidth() : def;
		mThumbH = (mThumbNormal != null && mThumbNormal.getIntrinsicHeight() > 0) ? mThumbNormal.getIntrinsicHeight() : def;

		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(0xFF808080);
		mLinePaint.setStrokeWidth(3 * mDensity);
		mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRangePaint.setColor(0xFFE0303A);
		mRangePaint.setStrokeWidth(5 * mDensity);
		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setColor(0xFFFFFFFF);
		mMarkerPaint.setStrokeWidth(2 * mDensity);
	}
	@SuppressWarnings("deprecation")
	private Drawable loadDrawable(int id) {
		try {
			return getResources().getDrawable(id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets the absolute range and selects min..min+maxSelection (clamped to max).
	 */
	public void setRange(float min, float max, float maxSelection) {
		mAbsMin = min;
		// A max below min collapses the range to min, and a negative maxSelection becomes 0.
		mAbsMax = Math.max(min, max);
		mMaxSel = Math.max(0, maxSelection);
		mSelMin = mAbsMin;
		// setRange(0, 10, 3) selects 0..3; setRange(0, 2, 3) selects 0..2 because the max end is
		// clamped to the absolute max.
		mSelMax = Math.min(mAbsMin + mMaxSel, mAbsMax);
		notifyChanged(0);
		invalidate();
	}
	public float getAbsoluteMinValue() {
		return mAbsMin;
	}
	public float getAbsoluteMaxValue() {
		return mAbsMax;
	}
	public float getSelectedMinValue() {
		return mSelMin;
	}
	public float getSelectedMaxValue() {
		return mSelMax;
	}
	public float getRangeLength() {
		return mAbsMax - mAbsMin;
	}

	/**
	 * Moves the min end to a 0..1 fraction of the range, keeping min <= max and the max selection.
	 */
	public void setNormalizedMinValue(double fraction) {
		// Checked first because Math.min and Math.max pass NaN through and would put NaN into the
		// selection.
		if (Double.isNaN(fraction)) return;
		// Range 10..30 with fraction 0.25 gives 15, which moveMin then clamps against the current
		// max end.
		moveMin(mAbsMin + (float) (Math.max(0, Math.min(1, fraction)) * getRangeLength()));
		notifyChanged(0);
		invalidate();
	}
	/**
	 * Moves the max end to a 0..1 fraction of the range, keeping min <= max and the max selection.
	 */
	public void setNormalizedMaxValue(double fraction) {
		if (Double.isNaN(fraction)) return;
		moveMax(mAbsMin + (float) (Math.max(0, Math.min(1, fraction)) * getRangeLength()));
		notifyChanged(0);
		invalidate();
	}
	/** Play-position marker, in the range's units. */
	public void setMarker(float position) {
		mMarker = position;
		invalidate();
	}
	public void setNotifyWhileDragging(boolean notify) {
		mNotifyWhileDragging = notify;
	}
	public void setOnRangeBarChangeListener(OnRangeBarChangeListener l) {
		mListener = l;
	}

	/**
	 * Clamps in order: to the absolute range, then not past the max end, then raised so the
	 * selection is no longer than mMaxSel. With 2..8 selected and mMaxSel 5, dragging min to 1
	 * stops it at 3; the max end does not follow. Returns whether the value moved, so unchanged
	 * drags send no notification.
	 */
	private boolean moveMin(float v) {
		float old = mSelMin;
		v = Math.max(mAbsMin, Math.min(mAbsMax, v));
		v = Math.min(v, mSelMax);
		mSelMin = Math.max(v, mSelMax - mMaxSel);
		return old != mSelMin;
	}
	/**
	 * Mirror of moveMin: kept in range, not below the min end, and lowered so max minus min stays
	 * within mMaxSel.
	 */
	private boolean moveMax(float v) {
		float old = mSelMax;
		v = Math.max(mAbsMin, Math.min(mAbsMax, v));
		v = Math.max(v, mSelMin);
		mSelMax = Math.min(v, mSelMin + mMaxSel);
		return old != mSelMax;
	}
	private void notifyChanged(int thumb) {
		if (mListener != null) mListener.onValuesChanged(this, mSelMin, mSelMax, thumb);
	}

	private float barLeft() {
		return getPaddingLeft() + mThumbW / 2f;
	}
	private float barWidth() {
		// At least 1 so xToValue never divides by zero when the view is narrower than padding plus
		// a thumb.
		return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - mThumbW);
	}
	private float valueToX(float v) {
		float len = getRangeLength();
		// A zero-length range puts every value at the bar's left end.
		return barLeft() + (len > 0 ? (v - mAbsMin) / len : 0) * barWidth();
	}
	private float xToValue(float x) {
		// Unclamped; moveMin and moveMax clamp the result. With barLeft 16, barWidth 200 and range
		// 0..10, x = 116 gives 5.
		return mAbsMin + (x - barLeft()) / barWidth() * getRangeLength();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width falls back to 200 dp; the height asks for one thumb plus vertical
		// padding.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (200 * mDensity)
				: MeasureSpec.getSize(widthMeasureSpec);
		int h = resolveSize(mThumbH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = valueToX(mSelMin), maxX = valueToX(mSelMax);
		canvas.drawLine(barLeft(), cy, barLeft() + barWidth(), cy, mLinePaint);
		canvas.drawLine(minX, cy, maxX, cy, mRangePaint);
		// Only a marker inside the absolute range is drawn, as a line two thirds of the thumb
		// height long.
		if (!Float.isNaN(mMarker) && mMarker >= mAbsMin && mMarker <= mAbsMax) {
			float mx = valueToX(mMarker);
			canvas.drawLine(mx, cy - mThumbH / 3f, mx, cy + mThumbH / 3f, mMarkerPaint);
		}
		drawThumb(canvas, minX, cy, mActiveThumb == 1);
		// The max thumb is drawn last, so it sits on top when both thumbs overlap.
		drawThumb(canvas, maxX, cy, mActiveThumb == 2);
	}
	private void drawThumb(Canvas canvas, float x, float cy, boolean pressed) {
		Drawable d = pressed && mThumbPressed != null ? mThumbPressed : mThumbNormal;
		if (d != null) {
			int l = (int) (x - mThumbW / 2f), t = (int) (cy - mThumbH / 2f);
			d.setBounds(l, t, l + mThumbW, t + mThumbH);
			d.draw(canvas);
		} else {
			// The fallback circle grows when pressed: half the smaller thumb side instead of that
			// side over 2.5.
			canvas.drawCircle(x, cy, Math.min(mThumbW, mThumbH) / (pressed ? 2f : 2.5f), mRangePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// nearer thumb within the touch radius; on a tie the side of the touch decides
			float minX = valueToX(mSelMin), maxX = valueToX(mSelMax);
			float d1 = Math.abs(x - minX), d2 = Math.abs(x - maxX);
			// At least 24 dp, so small thumb drawables stay easy to grab.
			float radius = Math.max(mThumbW, 24 * mDensity);
			// With min and max at the same x, a touch left of them takes the min thumb and any
			// other takes the max, so the grabbed thumb can move toward the finger.
			int thumb = d1 < d2 ? 1 : d2 < d1 ? 2 : (x < minX ? 1 : 2);
			// Returning false on the down means this gesture's later events do not come here.
			if (Math.min(d1, d2) > radius) return false;
			mActiveThumb = thumb;
			setPressed(true);
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null) mListener.onThumbPressed(thumb);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mActiveThumb != 0) {
				boolean changed = mActiveThumb == 1 ? moveMin(xToValue(x)) : moveMax(xToValue(x));
				if (changed && mNotifyWhileDragging) notifyChanged(mActiveThumb);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mActiveThumb != 0) {
				int t = mActiveThumb;
				// Without live notifications, one call on release or cancel carries the final
				// values, even when nothing moved.
				if (!mNotifyWhileDragging) notifyChanged(t);
				mActiveThumb = 0;
				setPressed(false);
				// The thumb number is kept in t because mActiveThumb is already reset when the
				// listener is told.
				if (mListener != null) mListener.onThumbReleased(t);
				invalidate();
			}
			return true;
		}
		return true;
	}
}
