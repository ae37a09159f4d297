package info.wellavan.launcher7.views.drag;

/**
 * Interface for an object that can scroll while something is dragged over it.
 */
public interface DragScroller {

	/**
	 * Scroll the screen
	 */
	void scrollLeft();

	/**
	 * Counterpart of scrollLeft, called to scroll the other way.
	 */
	void scrollRight();

}
