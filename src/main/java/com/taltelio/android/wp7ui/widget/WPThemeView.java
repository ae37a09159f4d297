package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.taltelio.android.wp7ui.WPTheme;

/**
 * A grid of the WP7 accent colours. A tap picks a colour: the view then sets it as the
 * global accent if it was made to, and tells its listener.
 */
public class WPThemeView extends View
{
	public static interface OnAccentSelectedListener
	{ public void onAccentSelected(int color); }

	// Magenta, purple, teal, lime, brown, pink, orange, blue, red, green.
	private static final int[] ACCENTS = { 0xFFFF0097, 0xFFA200FF, 0xFF00ABA9, 0xFF8CBF26, 0xFFA05000,
			0xFFE671B8, 0xFFF09609, 0xFF1BA1E2, 0xFFE51400, 0xFF339933 };
	private static final int COLUMNS = 4;

	private final boolean mChangeGlobal;
	private final Paint mPaint = new Paint();
	private final float mMargin;
	private OnAccentSelectedListener mListener;

	public WPThemeView(Context context, boolean changeGlobal)
	{
		super(context);
		mChangeGlobal = changeGlobal;
		mMargin = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnAccentSelectedListener(OnAccentSelectedListener listener)
	{ mListener = listener; }

	// Side of one colour square, margins between them.
	private float cell()
	{ return (getWidth() - mMargin * (COLUMNS + 1)) / COLUMNS; }

	@Override
	protected void onDraw(Canvas c)
	{
		final float cell = cell();
		for(int i = 0; i < ACCENTS.length; i++)
		{
			final float x = mMargin + (i % COLUMNS) * (cell + mMargin), y = mMargin + (i / COLUMNS) * (cell + mMargin);
			mPaint.setColor(ACCENTS[i]);
			c.drawRect(x, y, x + cell, y + cell, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_UP)
		{
			final float step = cell() + mMargin;
			final int col = (int) ((e.getX() - mMargin) / step), row = (int) ((e.getY() - mMargin) / step);
			final int i = row * COLUMNS + col;
			if(e.getX() >= mMargin && e.getY() >= mMargin && col < COLUMNS && i < ACCENTS.length)
			{
				if(mChangeGlobal)
					WPTheme.setThemeColor(ACCENTS[i]);
				if(mListener != null)
					mListener.onAccentSelected(ACCENTS[i]);
			}
		}
		return true;
	}
}
