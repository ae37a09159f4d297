package com.taltelio.android.wp7ui;

/**
 * The global look of the WP7 widgets: the dark/light theme and the accent colour.
 */
public final class WPTheme
{
	// Non-selected pivot titles when created, for the dark and the light theme.
	public static final int pivotDark = 0x99FFFFFF;
	public static final int pivotLight = 0x66000000;
	// Non-selected pivot titles after a snap, whatever the theme.
	public static final int pivotHeader = 0xFF808080;

	private static boolean mDark = true;
	private static int mThemeColor = 0xFF87C333;

	private WPTheme() { }

	public static boolean isDark()
	{ return mDark; }

	public static void setThemeDark(boolean dark)
	{ mDark = dark; }

	public static int getThemeColor()
	{ return mThemeColor; }

	public static void setThemeColor(int color)
	{ mThemeColor = color; }
}
