/*
 * Holds a widget id and its bkg string, named like the widget_id and bkg columns of the widgets
 * table.
 */
package info.wellavan.launcher7.db;

public class WidgetItem {
  
  public int widgetId;
  public String bkg;
  
}
