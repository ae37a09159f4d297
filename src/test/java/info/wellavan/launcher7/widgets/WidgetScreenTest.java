package info.wellavan.launcher7.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class WidgetScreenTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void keepsAWidgetAddedThroughItsMenuAcrossARestart() {
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        clock.minHeight = 120;
        AppWidgetManager manager = AppWidgetManager.getInstance(phone.app());
        shadowOf(manager).addInstalledProvider(clock);

        ActivityController<WidgetScreen> screen = Robolectric.buildActivity(WidgetScreen.class).setup();
        RoboMenu menu = new RoboMenu(screen.get());
        screen.get().onCreateOptionsMenu(menu);
        screen.get().onOptionsItemSelected(menu.findItem(R.id.addnewwidget));
        Intent pick = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(manager).bindAppWidgetId(id, clock.provider); // as the system's picker does
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        ViewGroup workspace = (ViewGroup) screen.recreate().get().findViewById(R.id.workspace);
        assertEquals(1, workspace.getChildCount());
        AppWidgetHostView shown = (AppWidgetHostView) workspace.getChildAt(0);
        assertEquals(id, shown.getAppWidgetId());
        assertEquals(clock.provider, shown.getAppWidgetInfo().provider);
    }
}
