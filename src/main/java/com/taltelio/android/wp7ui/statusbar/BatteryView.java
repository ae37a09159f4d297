/*
 * Draws a status bar battery: an outline, a nub on its right and an inner fill that matches the
 * last known charge percent. It subscribes to the shared BatteryListener while attached and
 * unsubscribes on detach. Each state with a known percent that differs from the one shown triggers
 * a redraw.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The status bar's battery: an outline with a nub, filled as far as the charge goes.
 */
public class BatteryView extends View implements Colorful, StateListener.OnStateChangeListener<BatteryState>
{
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private int mColor = Color.WHITE;
	/**
	 * Starts full, so a view drawn before any battery state arrives shows a full battery.
	 */
	private int mPercent = 100;
	private BatteryListener mListener;

	public BatteryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onStateChange(BatteryState state)
	{
		final int percent = state.getPercent();
		// A percent of -1 (unknown) is ignored and the last shown value stays.
		if(percent >= 0 && percent != mPercent)
		{
			mPercent = percent;
			invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		mListener = BatteryListener.getInstance(getContext());
		mListener.addOnStateChangeListener(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mListener.removeOnStateChangeListener(this);
	}

	/**
	 * Asks for 30 by 20 dp, subject to the parent's measure specs.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{ setMeasuredDimension(resolveSize((int) (30 * mDensity), widthMeasureSpec), resolveSize((int) (20 * mDensity), heightMeasureSpec)); }

	@Override
	protected void onDraw(Canvas c)
	{
		// s is the stroke width; left and right are inset by half of it so the stroke stays inside
		// the view, the right side also leaves room for the nub, and the body spans the middle 40%
		// of the height.
		final float s = 1.5F * mDensity, nub = 2 * mDensity, h = getHeight();
		final float left = 3 * mDensity + s / 2, right = getWidth() - nub - s / 2, top = h * 0.3F, bottom = h * 0.7F;
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(s);
		c.drawRect(left, top, right, bottom, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		c.drawRect(right + s / 2, h * 0.4F, right + s / 2 + nub, h * 0.6F, mPaint);
		// The fill starts one stroke width inside the outline; at 50% it covers half of the inner
		// width, right - left - 2s.
		c.drawRect(left + s, top + s, left + s + (right - left - 2 * s) * mPercent / 100, bottom - s, mPaint);
	}

	@Override
	public void setColor(int color)
	{ mColor = color; invalidate(); }

	@Override
	public int getColor()
	{ return mColor; }
}
