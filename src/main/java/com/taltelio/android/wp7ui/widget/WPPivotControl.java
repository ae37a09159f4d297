/*
 * A vertical layout that, once inflated, moves its XML children into a WPPivotView of pages and
 * puts a WPPivotHeader of titles above it. The titles start empty until setTab fills them. A
 * horizontal drag beyond the touch slop is taken from the children, and on release it moves one
 * page forward (drag left) or back, wrapping at the ends. A header click jumps straight to that
 * page.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A WP7 pivot: the child views given in XML are its pages, in order. It shows a
 * WPPivotHeader of their titles over a WPPivotView of the pages; a swipe or a tap
 * on a title moves to another page.
 */
public class WPPivotControl extends LinearLayout implements WPPivotHeader.OnHeaderClickListener
{
	/**
	 * restrictTab wraps both ways: with 4 pages, -1 becomes 3 and 4 becomes 0; a count of 0 throws
	 * an ArithmeticException.
	 */
	public static final class WPPivotUtils
	{
		// Wraps a tab index into [0, count).
		public static int restrictTab(int tab, int count)
		{ return ((tab % count) + count) % count; }
	}

	private WPPivotHeader mHeader;
	private WPPivotView mPages;
	private String[] mTitles;
	private final int mTouchSlop;
	private float mDownX;

	public WPPivotControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mHeader = new WPPivotHeader(getContext());
		mPages = new WPPivotView(getContext());
		mTitles = new String[getChildCount()];
		for(int i = 0; i < mTitles.length; i++)
		{
			// Always takes child 0, since removing it shifts the rest down; the count was read
			// before the loop, so every original child is moved.
			final View page = getChildAt(0);
			removeViewAt(0);
			mPages.addView(page);
			mTitles[i] = "";
		}
		mHeader.setTitles(mTitles);
		mHeader.setOnHeaderClickListener(this);
		// Header and pages are added only after the original children are removed, so they are
		// this layout's only two children.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the pages all the height left below the header.
		addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F));
	}

	// Sets the title of page index.
	public void setTab(int index, int titleResId)
	{
		mTitles[index] = getContext().getString(titleResId);
		// Each header child is expected to be a WPTextView tagged with its page index as an
		// Integer; the title whose tag matches is updated in place.
		for(int i = 0; i < mHeader.getChildCount(); i++)
		{
			final WPTextView title = (WPTextView) mHeader.getChildAt(i);
			if(((Integer) title.getTag()).intValue() == index)
				title.setText(mTitles[index]);
		}
	}

	private void snap(boolean forward)
	{
		// Going back from page 0 with 3 pages gives page 2.
		final int tab = WPPivotUtils.restrictTab(mPages.getCurrentTab() + (forward ? 1 : -1), mTitles.length);
		final int dir = forward ? WPPivotView.IN_LEFT : WPPivotView.IN_RIGHT;
		mHeader.snapToTab(tab, forward ? -1 : 0, dir);
		mPages.snapToTab(tab, -1, dir);
	}

	@Override
	public void onHeaderClicked(int tab)
	{
		mHeader.snapToTab(tab, -1, WPPivotView.IN_LEFT);
		mPages.snapToTab(tab, -1, WPPivotView.IN_LEFT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_DOWN)
			mDownX = e.getX();
		// Only a move beyond the slop takes the gesture; downs and smaller moves stay with the
		// children, so taps on pages still reach them.
		return e.getAction() == MotionEvent.ACTION_MOVE && Math.abs(e.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// A down reaches here directly when no child handled it, so the start point is recorded
		// again.
		if(e.getAction() == MotionEvent.ACTION_DOWN)
			mDownX = e.getX();
		else if(e.getAction() == MotionEvent.ACTION_UP && Math.abs(e.getX() - mDownX) > mTouchSlop)
			snap(e.getX() < mDownX);
		// Returning true keeps the moves and the release of this gesture coming here.
		return true;
	}
}
