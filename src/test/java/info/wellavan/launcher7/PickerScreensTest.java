/*
 * Tests the picker screens on their own: AccentPicker for one tile and for the whole launcher,
 * ApplicationSelector, StockIconBrowser, and IndexActivity reached from the home screen's
 * jumplist. Each test builds the activity with Robolectric from an intent, drives it by a tap or
 * an item click, and reads the result code and extras it set. The accent tests read the stored
 * theme back through LaunchDb after closing it. The jumplist test also hands IndexActivity's
 * result to MainScreen and checks where the app list has scrolled.
 */
package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPTheme;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IndexListItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.prefs.StockIconBrowser;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void accentPickedForATileIsReturnedWithoutChangingTheTheme() {
        // Taken before the picker runs, so the later asserts compare against the accent that was
        // in use.
        int theme = storedTheme();
        // globalColor false with an itemPos makes this a pick for one tile; the result must carry
        // the same position back.
        Intent i = new Intent(phone.app(), AccentPicker.class).putExtra("itemPos", 0).putExtra("globalColor", false);
        ShadowActivity picker = tapSecondAccent(i);
        assertEquals(Activity.RESULT_OK, picker.getResultCode());
        // The colour the picker returns for its second accent.
        assertEquals(0xFFA200FF, picker.getResultIntent().getIntExtra("selectedColor", 0));
        assertEquals(0, picker.getResultIntent().getIntExtra("itemPos", -1));
        // Neither the live theme colour nor the stored one may change for a tile pick.
        assertEquals(theme, WPTheme.getThemeColor());
        assertEquals(theme, storedTheme());
    }

    @Test
    public void accentPickedForTheLauncherIsStored() {
        // EXTRA_CHANGE_GLOBAL makes the pick apply to the launcher, so the colour must also reach
        // the database.
        Intent i = new Intent(phone.app(), AccentPicker.class).putExtra(AccentPicker.EXTRA_CHANGE_GLOBAL, true);
        ShadowActivity picker = tapSecondAccent(i);
        assertEquals(0xFFA200FF, picker.getResultIntent().getIntExtra("selectedColor", 0));
        assertEquals(0xFFA200FF, storedTheme());
    }

    /** The accent the launcher finds in its database when it starts again. */
    private int storedTheme() {
        // The database is closed before getInstance is called again, so the theme comes back from
        // what was saved.
        LaunchDb.getInstance(phone.app()).closeDb();
        return LaunchDb.getInstance(phone.app()).getSettings1().theme;
    }

    private ShadowActivity tapSecondAccent(Intent i) {
        // setup() runs the activity through create, start and resume, so the grid is laid out
        // before the tap measures its width.
        AccentPicker picker = Robolectric.buildActivity(AccentPicker.class, i).setup().get();
        Phone.tapSecondAccent(picker);
        return shadowOf(picker);
    }

    @Test
    public void appPickedFromTheListIsReturned() {
        // Beta is installed before Alpha, so Alpha showing in row 0 proves the list is sorted, not
        // kept in install order.
        ComponentName b = phone.installApp("org.example.beta", "Beta");
        phone.installApp("org.example.alpha", "Alpha");
        // The home screen is started so the launcher's loader has finished before the picker is
        // opened.
        phone.startHome();
        ApplicationSelector picker = Robolectric.buildActivity(ApplicationSelector.class,
                new Intent(phone.app(), ApplicationSelector.class)).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.pickerlist);
        // In single-pick mode both the multi-select button and the row checkboxes are hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.multiselectbtn).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.listcheckbox).getVisibility());
        assertEquals("Alpha", text(list, 0));
        assertEquals("Beta", text(list, 1));
        // Clicking row 1, Beta, must return Beta's component under selectedItem and finish the
        // picker.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(b, shadowOf(picker).getResultIntent().getParcelableExtra("selectedItem"));
        assertTrue(picker.isFinishing());
    }

    /**
     * Works only for a row that has a laid-out child view, so row must be on screen.
     */
    private static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void stockIconPickedIsReturnedAsItsAssetUri() {
        phone.startHome();
        Intent i = new Intent(phone.app(), StockIconBrowser.class)
                .putExtra("uri", "file:///android_asset/myicons").putExtra("name", "myicons");
        StockIconBrowser browser = Robolectric.buildActivity(StockIconBrowser.class, i).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.stockList);
        // The myicons asset folder lists 13 entries, with Chrome.png first and Contacts.png
        // second.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("Chrome.png", text(list, 0));
        // The result is the folder uri and the file name joined by a slash.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("file:///android_asset/myicons/Contacts.png",
                shadowOf(browser).getResultIntent().getStringExtra("filename"));
    }

    @Test
    public void letterPickedInTheJumplistScrollsTheAppList() {
        phone.installApp("org.example.alpha", "Alpha");
        phone.installApp("org.example.mango", "Mango");
        // Twenty apps labelled Z0 to Z19 make the list long enough that jumping to M has to scroll
        // it.
        for (int n = 0; n < 20; n++) {
            phone.installApp("org.example.z" + n, "Z" + n);
        }
        MainScreen home = phone.startHome();
        home.onJumplistPressed();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The request code MainScreen uses when it opens the index screen.
        assertEquals(892, started.requestCode);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, started.intent).setup().get();
        GridView grid = (GridView) index.findViewById(R.id.indexgrid);
        // One cell per letter from a to z, so item 12 is m.
        assertEquals(26, grid.getChildCount());
        assertEquals("m", ((IndexListItem) grid.getAdapter().getItem(12)).getIndexChar());
        // m is enabled because Mango starts with it; n, which no installed label starts with, is
        // not.
        assertTrue(grid.getAdapter().isEnabled(12));
        assertFalse(grid.getAdapter().isEnabled(13));
        grid.performItemClick(grid.getChildAt(12), 12, 0);
        assertEquals("m", shadowOf(index).getResultIntent().getStringExtra("selectedChar"));
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(index).getResultIntent());
        // One second of main-looper time lets the scroll that the result starts run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView apps = (ListView) home.findViewById(R.id.theList);
        int top = apps.getFirstVisiblePosition();
        while (((AppItem) apps.getAdapter().getItem(top)).title == null) top++;
        assertEquals("Mango", ((AppItem) apps.getAdapter().getItem(top)).title);
    }
}
