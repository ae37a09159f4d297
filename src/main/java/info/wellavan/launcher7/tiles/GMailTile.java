/*
 * Gmail tile that adds nothing to SimpleTile: its three constructors pass every argument straight
 * through. The two that take no icon bitmap pass 0 where the others pass the icon.
 */
package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;

import info.wellavan.launcher7.TestView;

/**
 * Gmail tile: the tile of the mail app (the GMail kind of the tile editor).
 */
public class GMailTile extends SimpleTile {

	public GMailTile(TestView parent, int id, int x, int y, Bitmap icon, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, icon, title, appName, pkgName, iconUri, tileType);
	}

	public GMailTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
		super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
	}

	public GMailTile(TestView parent, int id, int x, int y, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
	}
}
