package info.wellavan.launcher7.tiles;

import android.graphics.Bitmap;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;

/**
 * Gmail tile: launches the mail app under the Gmail icon.
 */
public class GMailTile extends SimpleTile {

	public GMailTile(TestView parent, int id, int x, int y, Bitmap icon, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, icon, title, appName, pkgName, iconUri, tileType);
		useStockIcon();
	}

	public GMailTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri, int tileType) {
		super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
		useStockIcon();
	}

	public GMailTile(TestView parent, int id, int x, int y, String title, String appName, String pkgName,
			String iconUri, int tileType) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
		useStockIcon();
	}

	/** Without a picture of its own ("[appicon]" in the database) the tile shows the stock icon. */
	private void useStockIcon() {
		if (iconUri == null || "[appicon]".equals(iconUri)) {
			iconUri = null;
			iconResourceId = R.drawable.gmail;
		}
	}
}
