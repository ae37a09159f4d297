package com.taltelio.android.wp7ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

import com.taltelio.android.wp7ui.drawables.SeekBarDrawable;
import com.taltelio.android.wp7ui.widget.WPRadioButton;
import com.taltelio.android.wp7ui.widget.WPSeekBar;

/**
 * The drawables of the WP7 widgets, built in code in the current theme (a new one per call).
 */
public final class WPDrawables
{
	private WPDrawables() { }

	public static SeekBarDrawable getSeekBar()
	{ return new SeekBarDrawable(); }

	public static Drawable getSeekThumb()
	{ return shape(new RectShape(), WPSeekBar.SEEKBAR_HEIGHT / 2, WPSeekBar.SEEKBAR_HEIGHT, Paint.Style.FILL); }

	// A ring, with a dot in its middle when checked.
	public static Drawable getRadioDrawable()
	{
		final int d = WPRadioButton.DEFAULT_DIAMETER, dot = Math.round(d * WPRadioButton.CONCENTRIC_RATIO);
		final StateListDrawable radio = new StateListDrawable();
		radio.addState(new int[] { android.R.attr.state_checked }, new LayerDrawable(new Drawable[] { ring(d),
				new InsetDrawable(shape(new OvalShape(), dot, dot, Paint.Style.FILL), (d - dot) / 2) }));
		radio.addState(new int[0], ring(d));
		return radio;
	}

	// A circle line of diameter d, inset to keep the whole line inside.
	private static Drawable ring(int d)
	{
		final int line = d / 12;
		final ShapeDrawable ring = shape(new OvalShape(), d - line, d - line, Paint.Style.STROKE);
		ring.getPaint().setStrokeWidth(line);
		return new InsetDrawable(ring, line / 2);
	}

	private static ShapeDrawable shape(Shape shape, int width, int height, Paint.Style style)
	{
		final ShapeDrawable drawable = new ShapeDrawable(shape);
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		drawable.getPaint().setColor(WPTheme.isDark() ? Color.WHITE : Color.BLACK);
		drawable.getPaint().setStyle(style);
		return drawable;
	}
}
