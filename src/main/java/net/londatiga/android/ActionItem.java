package net.londatiga.android;

/** A text row of a QuickActionT popup. */
public class ActionItem {
	String mTitle;

	public void setTitle(String title) {
		mTitle = title;
	}
}
