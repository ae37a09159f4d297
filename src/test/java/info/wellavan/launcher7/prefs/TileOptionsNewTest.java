package info.wellavan.launcher7.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.PhoneTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The options of a tile pinned from the home screen's app list. */
@RunWith(RobolectricTestRunner.class)
public class TileOptionsNewTest {
    @Rule public final Phone phone = new Phone();
    private MainScreen home;
    private ComponentName dialer;
    private IntentForResult request;

    /** Long-presses the app in the home screen's app list and picks "pin to start". */
    private TileOptionsNew pin() {
        dialer = phone.installApp("com.example.dialer", "Dialer");
        LaunchDb.getInstance(phone.app()).insertIcon(0, 0, "Welcome!", 0, LaunchDb.WELCOME_TILE, "", "", "");
        home = phone.startHome();
        ListView apps = (ListView) home.findViewById(R.id.theList);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            Object item = apps.getAdapter().getItem(i);
            if (item instanceof AppItem && dialer.equals(((AppItem) item).componentName)) {
                apps.getChildAt(i - apps.getFirstVisiblePosition()).performLongClick();
            }
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0); // pin to start
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(225, request.requestCode);
        return Robolectric.buildActivity(TileOptionsNew.class, request.intent).setup().get();
    }

    @Test
    public void aPinnedAppWithThePhoneExtraBecomesANamedPhoneTile() {
        TileOptionsNew options = pin();
        assertEquals("Dialer", ((EditTextPreference) options.findPreference("tile_name")).getText());
        ((EditTextPreference) options.findPreference("tile_name")).setText("Call");
        ((ListPreference) options.findPreference("tile_extraopts")).setValue("phonetile");
        SpecialTileSettingsTest.click(options, "tile_execute");
        assertTrue(options.isFinishing());
        Intent result = shadowOf(options).getResultIntent();
        assertEquals(TileOptionsNew.APPICON, result.getStringExtra("actionType"));
        assertEquals(dialer, result.getParcelableExtra("compName"));

        List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        phone.settle();
        BaseTile tile = tiles.get(tiles.size() - 1);
        assertTrue(tile instanceof PhoneTile);
        assertEquals("Call", tile.titleText);
    }

    @Test
    public void aWideTileWithTheAppIconIsRefused() {
        TileOptionsNew options = pin();
        ((ListPreference) options.findPreference("tile_size")).setValue("2x1");
        SpecialTileSettingsTest.click(options, "tile_execute");
        assertFalse(options.isFinishing());
        assertEquals(options.getString(R.string.appIcon2x1), ShadowToast.getTextOfLatestToast());
    }
}
