package info.wellavan.launcher7.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.view.ViewGroup;

import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetScreenTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void keepsAWidgetAddedThroughItsMenuAcrossARestart() {
        AppWidgetProviderInfo clock = phone.installWidget();
        ActivityController<WidgetScreen> screen = Robolectric.buildActivity(WidgetScreen.class).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.addnewwidget);
        phone.pickWidget(screen.get(), shadowOf(screen.get()).getNextStartedActivity(), clock);

        ViewGroup workspace = (ViewGroup) screen.recreate().get().findViewById(R.id.workspace);
        assertEquals(1, workspace.getChildCount());
        assertEquals(clock.provider, ((AppWidgetHostView) workspace.getChildAt(0)).getAppWidgetInfo().provider);
    }
}
