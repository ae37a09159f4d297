package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;

/**
 * A WP7 toast: a full-width accent bar at the top of the screen with white text.
 */
public class WPToast extends Toast
{
	public WPToast(Context context)
	{ super(context); }

	public static WPToast makeText(Context context, CharSequence text, int duration)
	{
		final float density = context.getResources().getDisplayMetrics().density;
		final TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(16);
		view.setTypeface(WPFonts.getFontSet().getRegular());
		view.setBackgroundColor(WPTheme.getThemeColor());
		view.setPadding((int) (12 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));

		final WPToast toast = new WPToast(context);
		toast.setView(view);
		toast.setDuration(duration);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		return toast;
	}

	public static WPToast makeText_2(Context context, int resId, int duration)
	{ return makeText(context, context.getText(resId), duration); }

	public static WPToast makeText_3(Context context, CharSequence text, int duration)
	{ return makeText(context, text, duration); }
}
