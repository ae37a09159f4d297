package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.drawables.ButtonDrawable;

/**
 * A WP7 text box: grey while idle, white with an accent border while focused.
 * Its caption is the hint shown while it is empty.
 */
public class WPTextBox extends EditText
{
	public WPTextBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_focused }, new ButtonDrawable(Color.WHITE, WPTheme.getThemeColor()));
		bg.addState(new int[0], new ButtonDrawable(0xFFBFBFBF, 0xFFBFBFBF));
		setBackgroundDrawable(bg);
		setTextColor(Color.BLACK);
		setHintTextColor(0xFF666666);
		setTypeface(WPFonts.getFontSet().getRegular());
	}

	public void hideLabel()
	{ setHint(null); }
}
