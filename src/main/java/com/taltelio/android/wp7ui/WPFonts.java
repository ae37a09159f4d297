/*
 * Holds one process-wide set of four Roboto typefaces: regular, light, bold and medium. The first
 * call to setFonts builds the set from the assets, and later calls are ignored. Until that first
 * call, getFontSet returns a set of system faces, so a widget constructed earlier keeps those
 * faces.
 */
package com.taltelio.android.wp7ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * The Roboto font set of the WP7 widgets, loaded once from the assets.
 * Until setFonts has been called the system faces stand in.
 */
public final class WPFonts
{
	public static final class FontSet
	{
		private final Typeface mRegular, mLight, mBold, mMedium;

		private FontSet(Typeface regular, Typeface light, Typeface bold, Typeface medium)
		{ mRegular = regular; mLight = light; mBold = bold; mMedium = medium; }

		public Typeface getRegular() { return mRegular; }
		public Typeface getLight() { return mLight; }
		public Typeface getBold() { return mBold; }
		public Typeface getMedium() { return mMedium; }
	}

	private static final FontSet mSystemFonts = new FontSet(Typeface.DEFAULT,
			Typeface.create("sans-serif-light", Typeface.NORMAL), Typeface.DEFAULT_BOLD,
			Typeface.create("sans-serif-medium", Typeface.NORMAL));

	private static FontSet mFonts;

	private WPFonts() { }

	public static synchronized void setFonts(AssetManager assets)
	{
		// The null check means only the first call loads the files, and synchronized keeps two
		// threads from both loading them.
		if(mFonts == null)
			mFonts = new FontSet(load(assets, "Regular"), load(assets, "Light"),
					load(assets, "Bold"), load(assets, "Medium"));
	}

	/**
	 * For the weight Light this builds the asset path fonts/Roboto_Light.ttf.
	 */
	private static Typeface load(AssetManager assets, String weight)
	{ return Typeface.createFromAsset(assets, "fonts/Roboto_" + weight + ".ttf"); }

	public static FontSet getFontSet()
	{ return mFonts != null ? mFonts : mSystemFonts; }
}
