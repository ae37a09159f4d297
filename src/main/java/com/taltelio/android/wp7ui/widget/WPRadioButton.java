/*
 * Radio button that draws the radio drawable from WPDrawables as its button mark and colours its
 * text to suit the theme.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.taltelio.android.wp7ui.WPDrawables;
import com.taltelio.android.wp7ui.WPTheme;

public class WPRadioButton extends RadioButton
{	
	public static final String TAG = 
	        WPRadioButton.class.getSimpleName();
	
	public static final float CONCENTRIC_RATIO = 0.5F;
	public static final int DEFAULT_DIAMETER = 48;
	
	public WPRadioButton(Context context) 
	{ super(context); init(); }
	
	public WPRadioButton(Context context, AttributeSet attrs)
	{ super(context, attrs); init(); }
	
	public WPRadioButton(Context context, AttributeSet attrs, int defStyle)
	{ super(context, attrs, defStyle); init(); }
	
	private void init()
	{ setButtonDrawable(WPDrawables.getRadioDrawable()); }
	
	@Override
	protected void onDraw(Canvas c)
	{	
        // The colour is read again on every draw, so the text becomes white or black according to
        // WPTheme.isDark() at the time of drawing.
        if(WPTheme.isDark()) setTextColor(Color.WHITE);
        else setTextColor(Color.BLACK);
		super.onDraw(c);
	}
}
