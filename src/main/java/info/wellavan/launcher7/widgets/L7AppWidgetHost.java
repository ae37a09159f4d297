/*
 * Makes every widget view created through this host an L7AppWidgetHostView, so callers of
 * createView get the launcher's own view type.
 */
package info.wellavan.launcher7.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * Widget host whose views are L7AppWidgetHostViews.
 */
public class L7AppWidgetHost extends AppWidgetHost {

	public L7AppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
		// The widget id and provider info are not passed on to the view here.
		return new L7AppWidgetHostView(context);
	}
}
