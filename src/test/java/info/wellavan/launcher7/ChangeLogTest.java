package info.wellavan.launcher7;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import info.wellavan.launcher7.prefs.ChangeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest {

    @Test
    public void showsTheChangelogFromTheAssets() {
        ChangeLog log = Robolectric.buildActivity(ChangeLog.class).setup().get();
        String text = ((TextView) log.findViewById(R.id.changelog)).getText().toString();
        assertTrue(text, text.startsWith("Launcher 7 changes\n"));
    }
}
