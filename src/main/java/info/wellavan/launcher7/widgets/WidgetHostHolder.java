/*
 * Static holder shared across the app; getViewFromCache needs mWidgetHost set first.
 */
package info.wellavan.launcher7.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.widget.AbsoluteLayout;

public class WidgetHostHolder {
	public static AppWidgetManager mWidgetManager;
	public static AppWidgetHost mWidgetHost;
	public static AbsoluteLayout fakeHostForAppWidget;

}
