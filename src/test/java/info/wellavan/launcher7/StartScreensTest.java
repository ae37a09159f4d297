/*
 * Tests three paths off the start screen: finding an app from the app list's search icon and
 * pinning it as a tile, the first-start tile wizard creating the default tiles, and the welcome
 * tile opening the help page. Each test builds the next activity from the intent the previous one
 * started, as Robolectric records it, and answers with receiveResult. The screens thus run as a
 * chain, without the system between them. Tap positions are worked out from the tile size
 * constants, the arrow bitmap and the display density.
 */
package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.PhoneTile;
import info.wellavan.launcher7.tiles.WelcomeTile;
import info.wellavan.launcher7.views.RealViewSwitcher;
import info.wellavan.launcher7.views.ViewGlobals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void theSearchIconOfTheAppListFindsAnAppToLaunchAndPin() {
        phone.installApp("org.example.photos", "Photos");
        ComponentName dialer = phone.installApp("org.example.phone", "Phone");
        phone.installApp("org.example.mail", "Mail");
        MainScreen home = phone.startHome();
        // Drops any intents the start queued, so the next one read is the search request.
        shadowOf(home).clearNextStartedActivities();
        // the arrow beside the tiles turns to the app list; the search icon stands under it there
        View switcher = home.findViewById(R.id.swipeView);
        // w is the right edge of two tile columns: left margin, two tile widths and the margin
        // between them; the tap x is halfway from there to the switcher's right edge.
        int w = BaseTile.LEFT_MARGIN + 2 * BaseTile.TILE_WIDTH + BaseTile.MARGIN;
        int h = ViewGlobals.myMainScreen.arrowBitmap.getHeight();
        // The arrow's top, 64 at density 1.5 scaled to the current density; the tap lands at the
        // arrow's vertical middle.
        float top = 64 * ViewGlobals.DENSITY / 1.5f;
        Phone.tap(switcher, (w + switcher.getWidth()) / 2f, top + h / 2f);
        View screen = home.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws one frame per pass so the switcher's scroll runs until screen 1, the app list, is
        // current.
        Phone.await("the app list", () -> {
            screen.draw(new Canvas(frame));
            return ((RealViewSwitcher) switcher).getCurrentScreen() == 1;
        });
        // x mirrors the arrow's from the left edge; y is top + 1.5h + 0.5h = top + 2h, one arrow
        // height below the arrow's middle.
        Phone.tap(switcher, (switcher.getWidth() - w) / 2f, top + 4.5f * h / 3 + h / 2f);

        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SearchAppsActivity.class.getName(), search.intent.getComponent().getClassName());
        SearchAppsActivity finder = Robolectric.buildActivity(SearchAppsActivity.class, search.intent).setup().get();
        ListView list = (ListView) finder.findViewById(R.id.searchResults);
        // With no filter typed, all four entries show: the three installed apps and the launcher.
        Phone.await("all apps", () -> list.getChildCount() == 4);
        ((TextView) finder.findViewById(R.id.searchString)).setText("PHO");
        Phone.await("the search results", () -> list.getChildCount() == 3);
        assertEquals("Phone", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Photos", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        // Tapping a result starts the app's own component.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(dialer, shadowOf(finder).getNextStartedActivity().getComponent());

        // The long-press menu of a result offers a single entry, which opens TileOptionsNew to
        // make a tile.
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pin = shadowOf(finder).getNextStartedActivityForResult();
        TileOptionsNew options = Robolectric.buildActivity(TileOptionsNew.class, pin.intent).setup().get();
        // tile_execute sets the options screen's result, which is handed back to the search
        // screen.
        Phone.click(options, "tile_execute");
        shadowOf(finder).receiveResult(pin.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        // The finishing search screen answers the home screen's request; added waits until the
        // tile list has grown by one.
        assertEquals("Phone", phone.added(search, finder).titleText);
    }

    @Test
    public void aFirstStartOpensTheTileWizardWhichCreatesTheDefaultTiles() {
        ComponentName dialer = phone.installApp("org.example.dialer", "Dialer");
        MainScreen home = phone.startHome();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TileWizard.class.getName(), started.intent.getComponent().getClassName());
        // The request code MainScreen uses for TileWizard.
        assertEquals(913, started.requestCode);
        TileWizard wizard = Robolectric.buildActivity(TileWizard.class, started.intent).setup().get();
        ListView rows = (ListView) wizard.findViewById(R.id.wizconfig);
        // Seven rows, one for each default tile.
        assertEquals(7, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(ApplicationSelector.class.getName(), pick.intent.getComponent().getClassName());
        // Answered as ApplicationSelector does, with the component under selectedItem.
        shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectedItem", dialer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dialer", ((TextView) rows.getChildAt(0).findViewById(R.id.wizAppLine)).getText().toString());

        wizard.findViewById(R.id.wizGoButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        phone.settle();
        // All seven default tiles are made even though only the first row got an app; that first
        // one is a PhoneTile with the picked label.
        assertEquals(7, ViewGlobals.myMainScreen.getTiles().size());
        BaseTile first = ViewGlobals.myMainScreen.getTiles().get(0);
        assertTrue(first instanceof PhoneTile);
        assertEquals("Dialer", first.titleText);
    }

    @Test
    public void welcomeTileShowsTheHelpPage() throws Exception {
        // A welcome tile is put straight into the database, so the start skips the wizard and
        // shows this tile.
        LaunchDb.getInstance(phone.app()).insertIcon(0, 0, "Welcome!", 0, LaunchDb.WELCOME_TILE, "", "", "");
        MainScreen home = phone.startHome();
        // Launching the tile through MainScreen starts WelcomeActivity with a plain intent, not
        // for a result.
        ViewGlobals.myMainScreen.launch(Phone.tile(WelcomeTile.class));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        WelcomeActivity help = Robolectric.buildActivity(WelcomeActivity.class, started).setup().get();
        WebView page = (WebView) help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/doc/doc.html", shadowOf(page).getLastLoadedUrl());
        // Also checks that the asset exists, not only that its URL was loaded.
        assertTrue(help.getAssets().open("doc/doc.html").available() > 0);
    }
}
