package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.PhoneTile;
import info.wellavan.launcher7.tiles.WelcomeTile;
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
    public void appFoundBySearchIsPinnedAsATile() throws Exception {
        phone.installApp("org.example.photos", "Photos");
        ComponentName phoneApp = phone.installApp("org.example.phone", "Phone");
        phone.installApp("org.example.mail", "Mail");
        MainScreen home = phone.startHome();
        shadowOf(home).clearNextStartedActivities();
        int tiles = ViewGlobals.myMainScreen.getTiles().size();
        home.onAppSearchClicked();
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(225, search.requestCode);
        SearchAppsActivity finder = Robolectric.buildActivity(SearchAppsActivity.class, search.intent).setup().get();
        ListView list = (ListView) finder.findViewById(R.id.searchResults);
        await(list, 4);
        ((TextView) finder.findViewById(R.id.searchString)).setText("PHO");
        await(list, 3);
        assertEquals("Phone", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Photos", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pin = shadowOf(finder).getNextStartedActivityForResult();
        assertEquals(225, pin.requestCode);
        assertEquals(phoneApp, pin.intent.getParcelableExtra("compName"));
        TileOptionsNew options = Robolectric.buildActivity(TileOptionsNew.class, pin.intent).setup().get();
        Preference add = options.findPreference("tile_execute");
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        shadowOf(finder).receiveResult(pin.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        assertTrue(finder.isFinishing());
        shadowOf(home).receiveResult(search.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
        phone.settle();
        assertEquals(tiles + 1, ViewGlobals.myMainScreen.getTiles().size());
        assertEquals("Phone", ViewGlobals.myMainScreen.getTiles().get(tiles).titleText);
    }

    /** Lets the search loader run until the list shows rows results. */
    private static void await(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 500 && list.getChildCount() != rows; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getChildCount());
    }

    @Test
    public void wizardStartedOnAnEmptyHomeCreatesTheDefaultTiles() {
        ComponentName dialer = phone.installApp("org.example.dialer", "Dialer");
        MainScreen home = phone.startHome();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(913, started.requestCode);
        TileWizard wizard = Robolectric.buildActivity(TileWizard.class, started.intent).setup().get();
        ListView rows = (ListView) wizard.findViewById(R.id.wizconfig);
        assertEquals(7, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(ApplicationSelector.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectedItem", dialer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dialer", ((TextView) rows.getChildAt(0).findViewById(R.id.wizAppLine)).getText().toString());

        wizard.findViewById(R.id.wizGoButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        phone.settle();
        assertEquals(7, ViewGlobals.myMainScreen.getTiles().size());
        BaseTile first = ViewGlobals.myMainScreen.getTiles().get(0);
        assertTrue(first instanceof PhoneTile);
        assertEquals("Dialer", first.titleText);
    }

    @Test
    public void welcomeTileShowsTheHelpPage() throws Exception {
        MainScreen home = phone.startHome();
        shadowOf(home).clearNextStartedActivities();
        ViewGlobals.myMainScreen.launch(new WelcomeTile(ViewGlobals.myMainScreen, 1, 0, 0, "Welcome!", LaunchDb.WELCOME_TILE));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        WelcomeActivity help = Robolectric.buildActivity(WelcomeActivity.class, started).setup().get();
        WebView page = (WebView) help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/doc/doc.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(help.getAssets().open("doc/doc.html").available() > 0);
    }
}
