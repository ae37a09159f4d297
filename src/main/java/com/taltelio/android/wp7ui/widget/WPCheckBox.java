/*
 * A check box whose text colour (white or black, from the dark or light theme) and regular
 * typeface are read once at construction.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;

public class WPCheckBox extends CheckBox
{
	public WPCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTextColor(WPTheme.isDark() ? Color.WHITE : Color.BLACK);
		setTypeface(WPFonts.getFontSet().getRegular());
	}
}
