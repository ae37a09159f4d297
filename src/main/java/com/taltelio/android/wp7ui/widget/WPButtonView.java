/*
 * A button whose background, text colour and typeface come from the global theme and font set at
 * construction. A StateListDrawable shows an accent-filled box while pressed and a transparent box
 * otherwise, each with a white or black border. A later theme change does not restyle a button
 * that already exists.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.drawables.ButtonDrawable;

/**
 * A WP7 button: a border in the theme's colour, filled with the accent while pressed,
 * dimmed while disabled.
 */
public class WPButtonView extends Button
{
	public WPButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final int fore = WPTheme.isDark() ? Color.WHITE : Color.BLACK;
		final StateListDrawable bg = new StateListDrawable();
		// The pressed state must be added first, because StateListDrawable takes the first
		// matching state set and the empty set matches every state.
		bg.addState(new int[] { android.R.attr.state_pressed }, new ButtonDrawable(WPTheme.getThemeColor(), fore));
		bg.addState(new int[0], new ButtonDrawable(Color.TRANSPARENT, fore));
		setBackgroundDrawable(bg);
		setTextColor(fore);
		setTypeface(WPFonts.getFontSet().getRegular());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Alpha dims the whole view, text and border alike, to 40% while it is disabled.
		setAlpha(enabled ? 1F : 0.4F);
	}
}
