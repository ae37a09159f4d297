/*
 * Tests MainScreen's first-run tutorial popup and its drawer setting on a Robolectric device
 * prepared by the Phone rule. Before each test one app tile is stored, so the start skips the tile
 * wizard. A test may then write Settings1 values through LaunchDb, starts the home screen, and
 * inspects the posted popup or the app picker it built.
 */
package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import info.wellavan.launcher7.apppicker.AppGrid;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Before each test the rule clears singletons left by earlier tests; after it, the rule closes
     * the database and the providers.
     */
    @Rule
    public final Phone phone = new Phone();

    /** A tile, so that the start does not open TileWizard. */
    @Before
    public void oneTile() {
        // The tile sits at column 0, row 0; its label is the second entry
        // drawerTypeOneShowsTheAppGrid expects, after the launcher's own.
        phone.appTile("com.example.notes", "Notes", 0, 0);
    }

    /**
     * Reads the stored Settings1, changes both fields and saves it back, so the values are in the
     * database before the home screen starts.
     */
    private void saveSettings(boolean tutorialExecuted, int drawerType) {
        LaunchDb db = LaunchDb.getInstance(phone.app());
        Settings1 s = db.getSettings1();
        s.tutorialExecuted = tutorialExecuted;
        s.drawerType = drawerType;
        db.saveSettings(s);
    }

    /** The tutorial popup the start posted, after its delay; null if none. */
    private PopupWindow tutorial() {
        // Moves the main looper's clock 300 ms ahead so a popup posted with a delay up to that
        // long has run; getLatestPopupWindow then gives the last popup or null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(phone.app()).getLatestPopupWindow();
    }

    @Test
    public void theTutorialIsShownOnceWhenTheTilesAreBoundAndItsButtonStartsTheTileWizard() {
        MainScreen home = phone.startHome();
        PopupWindow popup = tutorial();
        assertNotNull(popup);
        String text = ((TextView) popup.getContentView().findViewById(R.id.tv_title)).getText().toString();
        assertEquals(phone.app().getString(R.string.tutorialText), text);
        // Resetting the model makes the loader bind the tiles a second time; assertSame then
        // checks that no new popup was made.
        phone.app().getModel().reset(); // the tiles are bound again
        phone.settle();
        assertSame(popup, tutorial());

        ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TileWizard.class.getName(), started.intent.getComponent().getClassName());
        // The same request code StartScreensTest expects when the start opens the wizard.
        assertEquals(913, started.requestCode);
        LaunchDb.getInstance(phone.app()).closeDb(); // read back what the popup's dismissal saved
        assertTrue(LaunchDb.getInstance(phone.app()).getSettings1().tutorialExecuted);
    }

    @Test
    public void noTutorialOnceItHasRun() {
        // With the tutorial marked as run, the start must post no popup at all.
        saveSettings(true, 0);
        phone.startHome();
        assertNull(tutorial());
    }

    @Test
    public void drawerTypeOneShowsTheAppGrid() {
        saveSettings(true, 1);
        MainScreen home = phone.startHome();
        // With drawerType 1 the picker is an AppGrid; its filtered list holds the launcher itself
        // and the one installed app, in this order.
        assertTrue(home.applicationPicker instanceof AppGrid);
        assertEquals(List.of("Launcher 7", "Notes"), home.applicationPicker.getFilteredApps().stream()
                .map(a -> a.title.toString()).collect(Collectors.toList()));
    }
}
