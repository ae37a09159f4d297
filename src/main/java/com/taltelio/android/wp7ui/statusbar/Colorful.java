package com.taltelio.android.wp7ui.statusbar;

// A status bar item drawn in one colour.
public interface Colorful
{
	public void setColor(int color);
	public int getColor();
}
