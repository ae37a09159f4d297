/*
 * Fills its bounds with one colour, then strokes a border in a second colour with the same Paint,
 * so the style and colour are set again on each draw. The border is two density-independent pixels
 * wide, read once from the system display metrics.
 */
package com.taltelio.android.wp7ui.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A WP7 box: a filled rectangle inside a solid border.
 */
public class ButtonDrawable extends Drawable
{
	private static final float BORDER = 2 * Resources.getSystem().getDisplayMetrics().density;

	private final Paint mPaint = new Paint();
	private final int mFillColor, mBorderColor;

	public ButtonDrawable(int fillColor, int borderColor)
	{ mFillColor = fillColor; mBorderColor = borderColor; }

	@Override
	public void draw(Canvas c)
	{
		final Rect b = getBounds();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mFillColor);
		c.drawRect(b, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(BORDER);
		mPaint.setColor(mBorderColor);
		// The stroke is centred on its path, so the rectangle is inset by half the border to keep
		// the whole line inside the bounds; with density 2 the border is 4 px and the inset 2 px.
		c.drawRect(b.left + BORDER / 2, b.top + BORDER / 2, b.right - BORDER / 2, b.bottom - BORDER / 2, mPaint);
	}

	@Override
	public void setAlpha(int alpha)
	{ mPaint.setAlpha(alpha); }

	@Override
	public void setColorFilter(ColorFilter cf)
	{ mPaint.setColorFilter(cf); }

	@Override
	public int getOpacity()
	{ return PixelFormat.TRANSLUCENT; }
}
