/*
 * Contract for deleting widgets, moving them to a new id and cell, and resizing them, by app
 * widget id.
 */
package info.wellavan.launcher7.widgets;

public interface WidgetDb {
	public void deleteWidget(Integer appWidgetId);

	public void moveWidget(int oldAppWidgetId, int newAppWidgetId, int cellX, int cellY);

	public void resizeWidget(Integer appWidgetId, int spanX, int spanY);
}
