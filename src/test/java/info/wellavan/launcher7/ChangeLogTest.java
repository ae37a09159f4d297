package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import info.wellavan.launcher7.prefs.ChangeLog;
import info.wellavan.launcher7.prefs.NewLauncherSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest {
    @Rule public final Phone phone = new Phone();

    @Test
    public void theAboutPageShowsTheChangelogFromTheAssets() {
        NewLauncherSettings settings = Robolectric.buildActivity(NewLauncherSettings.class).setup().get();
        settings.findViewById(R.id.changelog).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangeLog.class.getName(), started.getComponent().getClassName());
        ChangeLog log = Robolectric.buildActivity(ChangeLog.class, started).setup().get();
        String text = ((TextView) log.findViewById(R.id.changelog)).getText().toString();
        assertTrue(text, text.startsWith("Launcher 7 changes\n"));
    }
}
