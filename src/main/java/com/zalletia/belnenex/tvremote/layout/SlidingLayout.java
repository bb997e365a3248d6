/*
 * Holds child screens side by side in a horizontal strip and shows one at a time by scrolling the
 * layout by whole widths. Measuring gives every child the layout's exact size, layout places
 * visible children left to right, and drawing paints only the screens the scroll position can
 * show. setCurrentScreen jumps straight to a screen, while computeScroll follows a Scroller using
 * the overshoot curve and commits a pending screen once it stops.
 */
package com.zalletia.belnenex.tvremote.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A customized sliding layout.
 * 
 */
public final class SlidingLayout extends ViewGroup
{
	/** A simple overshoot interpolator. */
	private static class OvershootEase implements Interpolator
	{
		public OvershootEase()
		{
		}

		@Override
		public float getInterpolation(float t)
		{
			// Shifting t to t-1 makes the curve go from 0 at t=0 to exactly 1 at t=1 and overshoot
			// in between, e.g. t=0.8 gives 0.04*(2.3*-0.2+1.3)+1, about 1.034, with the default
			// tension.
			t -= 1.0f;
			return t * t * ((tension + 1.0f) * t + tension) + 1.0f;
		}

		/** The tension of the spring. */
		private float tension = 1.3f;
	}

	/** Default screen. */
	private int defaultScreen;
	/** True until the first measure pass. */
	private boolean firstLayout = true;
	/** Current screen. */
	private int currentScreen;
	/** Pending screen. */
	private int pendingScreen = -1;
	/** Interpolator. */
	private OvershootEase interpolator;
	/** Scroller. */
	private Scroller scroller;

	public SlidingLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initScroller();
	}

	/**
	 * Initializes the scroller.
	 */
	private void initScroller()
	{
		Context context = getContext();
		interpolator = new OvershootEase();
		scroller = new Scroller(context, interpolator);
		currentScreen = defaultScreen;
	}

	@Override
	public void computeScroll()
	{
		// While the scroller runs, each frame follows it; once it stops, a pending screen is
		// clamped to the child range, committed and cleared back to -1.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
		} else if (pendingScreen != -1) {
			currentScreen = Math.max(0, Math.min(pendingScreen, getChildCount() - 1));
			pendingScreen = -1;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{

		// When no screen change is pending, only the current screen is drawn, if there is one.
		if (pendingScreen == -1) {

			if (getChildCount() > 0)
				drawChild(canvas, getChildAt(currentScreen), getDrawingTime());

			return;
		}

		final long drawingTime = getDrawingTime();
		// Scroll offset in screen widths: at 1.5 widths screens 1 and 2 are drawn, and at an exact
		// multiple only the left one is.
		final float scrollPos = (float) getScrollX() / getWidth();

		final int leftScreen = (int) scrollPos;
		final int rightScreen = leftScreen + 1;
		if (leftScreen >= 0) {
			drawChild(canvas, getChildAt(leftScreen), drawingTime);
		}
		if (scrollPos != leftScreen && rightScreen < getChildCount()) {
			drawChild(canvas, getChildAt(rightScreen), drawingTime);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		computeScroll();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int count = getChildCount();

		int offset = 0;
		// Gone children take no space, so the screens after them shift left by one slot.
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(offset, 0, offset + childWidth, child.getMeasuredHeight());
				offset += childWidth;

			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != View.MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
		}

		final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != View.MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
		}

		// The children are given the same width and height as the workspace
		final int count = getChildCount();
		// Passing the layout's own specs on makes each child exactly as large as the layout, which
		// the width-based scroll arithmetic relies on.
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// The first measure scrolls to the current screen, e.g. screen 2 at width 480 goes to x
		// 960, with the scroll bar off during the jump.
		if (firstLayout) {
			setHorizontalScrollBarEnabled(false);
			scrollTo(currentScreen * width, 0);
			setHorizontalScrollBarEnabled(true);
			firstLayout = false;
		}
	}

	/**
	 * Sets the current screen.
	 * 
	 * @param whichScreen the current screen
	 */
	public void setCurrentScreen(int whichScreen)
	{
		// A running scroll is stopped first so computeScroll does not carry the view away from the
		// new screen.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}

		// Clamped to the child range: 5 with three children gives 2, and no children gives 0; the
		// jump is immediate, without animation.
		currentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(currentScreen * getWidth(), 0);
		invalidate();
	}
}
