/*
 * Holds one child per adapter position and places them in a row at their measured widths, with
 * mDividerWidth pixels between neighbours. Children are rebuilt whenever the adapter reports a
 * change. onMeasure measures the children and onLayout positions them and records the total
 * content width, which clampScroll uses to keep the scroll offset between 0 and content width
 * minus view width. onInterceptTouchEvent and onTouchEvent both run handleTouch, so a drag that
 * starts over a child is taken over once it passes the touch slop, and a release without a drag
 * becomes an item click at that content x.
 */
package com.rensazo.redub;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out all the adapter's views left to right with an optional divider between them, scrolls
 * sideways by dragging and reports taps to the OnItemClickListener. No recycling.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private Drawable mDivider;
	private int mDividerWidth;
	/**
	 * Total laid-out width including padding and dividers; set only in onLayout, so clampScroll
	 * always works from the last layout.
	 */
	private int mContentWidth;
	private int mTouchSlop;
	/**
	 * X of the down event, moved to the x where the slop is crossed so the scroll does not jump by
	 * the slop distance.
	 */
	private float mDownX;
	/**
	 * Scroll offset at the down event; each drag move computes the new offset from this base
	 * rather than adding to the current one.
	 */
	private int mDownScroll;
	private boolean mDragging;

	/**
	 * A change and an invalidation are treated alike: children are re-got from the adapter and its
	 * current count decides how many stay.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context, null);
	}
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	private void init(Context context, AttributeSet attrs) {
		// Divider and its width are read only when attributes are given; without them the divider
		// is null and the width 0, so no gap and no drawing.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
			mDivider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
			mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth, 0);
			a.recycle();
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unhooked first, so its later changes no longer rebuild this view.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		// Children are dropped before rebuild so the old adapter's views are never offered to the
		// new one as convertView, and the scroll restarts at the left edge.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		rebuild();
	}
	@Override
	public View getSelectedView() {
		return null;
	}
	@Override
	public void setSelection(int position) {
	}

	/**
	 * Re-gets every position's view, passing the current child at that position as convertView.
	 */
	private void rebuild() {
		// A null adapter gives n = 0, so the loop is skipped and the trim below removes every
		// child.
		int n = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < n; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View child = mAdapter.getView(i, old, this);
			// A view the adapter handed back as convertView stays in place; any other view
			// replaces the old one at the same index.
			if (child != old) {
				if (old != null) removeViewInLayout(old);
				LayoutParams lp = child.getLayoutParams();
				// In-layout adds avoid a layout request per child; the single requestLayout below
				// covers all of them.
				addViewInLayout(child, i, lp != null ? lp : generateDefaultLayoutParams(), true);
			}
		}
		// Trims children past the new count, e.g. a count falling from 5 to 3 removes children 3
		// and 4.
		if (getChildCount() > n) removeViewsInLayout(n, getChildCount() - n);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int vPad = getPaddingTop() + getPaddingBottom();
		int maxH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// Only an explicit pixel width is imposed; match_parent and wrap_content both measure
			// unconstrained, so each child takes its natural width.
			int ws = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// An exact height forces every child to that height minus vertical padding, e.g. a 100
			// px spec with 8 px padding gives 92 px exactly; otherwise the usual child spec is
			// derived from lp.height.
			int hs = hMode == MeasureSpec.EXACTLY
					? MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - vPad), MeasureSpec.EXACTLY)
					: getChildMeasureSpec(heightMeasureSpec, vPad, lp.height);
			child.measure(ws, hs);
			maxH = Math.max(maxH, child.getMeasuredHeight());
		}
		// Only an unspecified width asks for the full content width, which needs the children
		// measured above; any other mode takes the spec size and wider content is scrolled.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? computeContentWidth()
				: MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w, resolveSize(maxH + vPad, heightMeasureSpec));
	}
	private int computeContentWidth() {
		int w = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			// A divider is added before every child but the first: three 50 px children, a 4 px
			// divider and no padding give 158.
			w += getChildAt(i).getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
		}
		return w;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft(), top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (i > 0) x += mDividerWidth;
			child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();
		// Re-clamping here pulls the offset back when content shrinks or the view grows.
		scrollTo(clampScroll(getScrollX()), 0);
	}
	private int clampScroll(int x) {
		// When content is narrower than the view the upper bound is negative and the result is 0;
		// content 500 wide in a 300 view allows 0..200.
		return Math.max(0, Math.min(x, mContentWidth - getWidth()));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, in the gap right of each child except the last, at that
		// child's height.
		if (mDivider != null && mDividerWidth > 0) {
			for (int i = 0; i < getChildCount() - 1; i++) {
				View child = getChildAt(i);
				mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + mDividerWidth, child.getBottom());
				mDivider.draw(canvas);
			}
		}
	}

	/**
	 * Shared by intercept and touch handling: drags beyond the touch slop scroll (and take the
	 * gesture from the children), a release without dragging clicks the child under it.
	 */
	private boolean handleTouch(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownScroll = getScrollX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				mDownX = x;
				// From here the parent may not intercept, so a scrolling container around this
				// view cannot take the horizontal drag.
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Moving the finger left makes mDownX - x positive and scrolls the content
			// right-to-left.
			if (mDragging) scrollTo(clampScroll(mDownScroll + (int) (mDownX - x)), 0);
			break;
		case MotionEvent.ACTION_UP:
			// x is view-relative; adding the scroll offset gives the content coordinate that child
			// left and right edges use.
			if (!mDragging) clickAt((int) x + getScrollX());
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// From intercept, returning true once dragging steals the rest of the gesture from the
		// children, which keep the down and small moves until then.
		return mDragging;
	}
	private void clickAt(int contentX) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A tap in a divider gap falls between children and clicks nothing.
			if (contentX >= child.getLeft() && contentX < child.getRight()) {
				performItemClick(child, i, mAdapter.getItemId(i));
				return;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouch(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) return false;
		handleTouch(ev);
		// Always consumes while enabled, so this view keeps receiving the gesture after a down no
		// child took.
		return true;
	}
}
