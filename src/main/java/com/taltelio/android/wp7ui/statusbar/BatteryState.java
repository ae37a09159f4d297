package com.taltelio.android.wp7ui.statusbar;

public class BatteryState
{
	private final int mLevel, mScale;

	public BatteryState(int level, int scale)
	{ mLevel = level; mScale = scale; }

	// The charge in percent, or -1 when unknown.
	public int getPercent()
	{ return mLevel < 0 || mScale <= 0 ? -1 : mLevel * 100 / mScale; }
}
