package info.wellavan.launcher7.views;

/**
 * Horizontal panorama of panels; its scrolling is followed by an attached title.
 */
public class PanoramaContainer {

	/**
	 * A title that scrolls along with the panorama.
	 */
	public interface AttachedTitle {
		/**
		 * Relative scroll, as with View.scrollBy.
		 */
		public void doScrollBy(int x, int y);

		/**
		 * Absolute position.
		 */
		public void doScrollTo(int x, int y);

		/**
		 * Stops any scroll in progress.
		 */
		public void abortAnimation();
	}
}
