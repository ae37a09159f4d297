package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The start screen as Android starts it: its tiles from the database, or the tile wizard when there are none. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void aFirstStartOpensTheTileWizard() {
        IntentForResult next = shadowOf(phone.startHome()).getNextStartedActivityForResult();
        assertEquals(TileWizard.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(913, next.requestCode);
    }

    @Test
    public void theStartScreenBindsTheTilesOfTheDatabase() {
        LaunchDb db = LaunchDb.getInstance(phone.app());
        db.insertIcon(0, 0, "Phone", 0, LaunchDb.PHONE_TILE, "com.android.dialer.Main", "com.android.dialer", "");
        db.insertIcon(1, 0, "Browser", 0, LaunchDb.PLAIN_TILE, "com.android.browser.Main", "com.android.browser", "");
        assertNull(shadowOf(phone.startHome()).getNextStartedActivity());
        assertEquals("[PhoneTile Phone 0,0, SimpleTile Browser 1,0]", tiles());
    }

    private static String tiles() {
        List<String> out = new ArrayList<String>();
        for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
            out.add(t.getClass().getSimpleName() + " " + t.titleText + " " + t.xLoc + "," + t.yLoc);
        }
        return out.toString();
    }
}
