/*
 * Phone tile built through SimpleTile's constructors that keeps the missed-call count in counter.
 * setCallCount stores a new count and calls recycle.
 */
package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;

import info.wellavan.launcher7.TestView;

/**
 * Phone tile: shows the number of missed calls it is given.
 */
public class PhoneTile extends SimpleTile {

	public PhoneTile(TestView parent, int id, int x, int y, Bitmap icon, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, icon, title, appName, pkgName, iconUri, tileType);
	}

	public PhoneTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
		super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
	}

	public PhoneTile(TestView parent, int id, int x, int y, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
	}

	public void setCallCount(int count) {
		// An equal count returns early, so repeated updates with the same number call recycle only
		// once.
		if (counter != count) {
			counter = count;
			recycle();
		}
	}
}
