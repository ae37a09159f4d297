package com.taltelio.android.wp7ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.taltelio.android.wp7ui.WPTheme;

/**
 * The WP7 slider track: a subtle bar, filled with the accent colour up to the progress.
 * The ProgressBar sets the level (0..10000) of the layer with its progress id; the track
 * takes the secondary progress id, so that no level ever goes to both.
 */
public class SeekBarDrawable extends LayerDrawable
{
	public SeekBarDrawable()
	{
		super(new Drawable[] { new Bar(false), new Bar(true) });
		setId(0, android.R.id.secondaryProgress);
		setId(1, android.R.id.progress);
	}

	// The accent is read when drawing: redraw in the current one.
	public void updateProgressColor()
	{ invalidateSelf(); }

	private static final class Bar extends Drawable
	{
		private final Paint mPaint = new Paint();
		private final boolean mProgress;
		private int mAlpha = 255;

		Bar(boolean progress)
		{ mProgress = progress; }

		@Override
		protected boolean onLevelChange(int level)
		{ invalidateSelf(); return true; }

		@Override
		public void draw(Canvas c)
		{
			final Rect b = getBounds();
			mPaint.setColor(mProgress ? WPTheme.getThemeColor() : WPTheme.isDark() ? 0xFF3F3F3F : 0xFFBFBFBF);
			mPaint.setAlpha(mAlpha);
			c.drawRect(b.left, b.top, mProgress ? b.left + (int) ((long) b.width() * getLevel() / 10000) : b.right, b.bottom, mPaint);
		}

		@Override
		public void setAlpha(int alpha)
		{ mAlpha = alpha; invalidateSelf(); }

		@Override
		public void setColorFilter(ColorFilter cf)
		{ mPaint.setColorFilter(cf); }

		@Override
		public int getOpacity()
		{ return PixelFormat.TRANSLUCENT; }
	}
}
