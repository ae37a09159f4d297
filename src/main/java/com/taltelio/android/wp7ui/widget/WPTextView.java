package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPFonts;

public class WPTextView extends TextView
{
	// Font code of pivot titles (light face); any other code gives the regular face.
	private static final int FONT_PIVOT_TITLE = -5937;

	public WPTextView(Context context)
	{ super(context); }

	public void setFont(int code)
	{
		final WPFonts.FontSet fonts = WPFonts.getFontSet();
		setTypeface(code == FONT_PIVOT_TITLE ? fonts.getLight() : fonts.getRegular());
	}
}
