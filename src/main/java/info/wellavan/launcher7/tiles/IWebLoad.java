package info.wellavan.launcher7.tiles;

/**
 * Tiles that show a snapshot of a web page.
 */
public interface IWebLoad {
	/**
	 * Starts loading the page; size is the render size in pixels, or -1 for the page's own size.
	 * @return the tile
	 */
	public BaseTile initWebLoad(int size);
}
