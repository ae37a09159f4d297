/*
 * Tile that holds a message count in the inherited counter field; setSMSCount stores a new count
 * and calls recycle.
 */
package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;

import info.wellavan.launcher7.TestView;

/**
 * Messaging tile: shows the number of unread text messages it is given.
 */
public class SMSTile extends SimpleTile {

	public SMSTile(TestView parent, int id, int x, int y, Bitmap icon, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, icon, title, appName, pkgName, iconUri, tileType);
	}

	public SMSTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
		// Builds the tile without a parent, passing 0 where the first constructor passes an icon
		// bitmap.
		super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
	}

	public SMSTile(TestView parent, int id, int x, int y, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
	}

	public void setSMSCount(int count) {
		// An unchanged count skips both the store and the recycle, so repeated updates with the
		// same number do nothing.
		if (counter != count) {
			counter = count;
			recycle();
		}
	}
}
