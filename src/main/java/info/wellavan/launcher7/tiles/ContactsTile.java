/*
 * Tile whose constructor sets BMP_WIDTH to a rounded third of TILE_WIDTH, increased by one if
 * three widths fall short.
 */
package info.wellavan.launcher7.tiles;

public class ContactsTile extends SimpleTile {

	private int BMP_WIDTH = 620;

	public ContactsTile(int id, int x, int y, String title, String appName,
			String pkgName, int tileType) {
		super(id, x, y, 0, title, appName, pkgName, null, tileType);

		BMP_WIDTH = Math.round(TILE_WIDTH / 3f);

		if ((BMP_WIDTH * 3) < TILE_WIDTH) {
			BMP_WIDTH++;
		}
	}


}
