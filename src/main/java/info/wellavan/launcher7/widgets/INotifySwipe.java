/*
 * Callback contract with one no-argument method, swipeDetected, for swipe notification.
 */
package info.wellavan.launcher7.widgets;

public interface INotifySwipe {
	public void swipeDetected();
	
}
