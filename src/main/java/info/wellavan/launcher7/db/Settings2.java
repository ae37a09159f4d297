/*
 * Holds a widget access mode in mWidgetAccess; the nonzero constants are distinct powers of two,
 * so MENU|SWIPE gives 5.
 */
package info.wellavan.launcher7.db;

public class Settings2 {

  public static final int WIDGET_ACCESS_NONE = 0;
  public static final int WIDGET_ACCESS_MENU = 1;
  public static final int WIDGET_ACCESS_BUTTON = 2;
  public static final int WIDGET_ACCESS_SWIPE = 4;
  public int mWidgetAccess;
  
}
