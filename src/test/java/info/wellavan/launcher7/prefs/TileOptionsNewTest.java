package info.wellavan.launcher7.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.CallLog;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.PhoneTile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The options of a tile pinned from the home screen's app list. */
@RunWith(RobolectricTestRunner.class)
public class TileOptionsNewTest {
    @Rule public final Phone phone = new Phone();
    private ComponentName dialer;
    private IntentForResult request;

    /** Long-presses the app in the home screen's app list and picks "pin to start". */
    private TileOptionsNew pin() {
        dialer = phone.installApp("com.example.dialer", "Dialer");
        LaunchDb.getInstance(phone.app()).insertIcon(0, 0, "Welcome!", 0, LaunchDb.WELCOME_TILE, "", "", "");
        MainScreen home = phone.startHome();
        phone.appMenu(dialer, 0);
        request = shadowOf(home).getNextStartedActivityForResult();
        phone.home.pause();
        return Robolectric.buildActivity(TileOptionsNew.class, request.intent).setup().get();
    }

    @Test
    public void aPinnedAppWithThePhoneExtraBecomesANamedPhoneTileCountingTheMissedCalls() {
        missedCall();
        missedCall();
        TileOptionsNew options = pin();
        assertEquals("Dialer", ((EditTextPreference) options.findPreference("tile_name")).getText());
        ((EditTextPreference) options.findPreference("tile_name")).setText("Call");
        ((ListPreference) options.findPreference("tile_extraopts")).setValue("phonetile");
        Phone.click(options, "tile_execute");
        assertEquals(dialer, shadowOf(options).getResultIntent().getParcelableExtra("compName"));
        BaseTile tile = phone.added(request, options);
        assertTrue(tile instanceof PhoneTile);
        assertEquals("Call", tile.titleText);
        phone.home.resume();
        assertEquals(2, tile.counter);

        missedCall();
        phone.home.pause().stop().restart().start().resume();
        assertEquals(3, tile.counter);
    }

    private void missedCall() {
        phone.row("content://call_log/calls", "type", CallLog.Calls.MISSED_TYPE, "new", 1);
    }

    @Test
    public void aWideTileWithTheAppIconIsRefused() {
        TileOptionsNew options = pin();
        ((ListPreference) options.findPreference("tile_size")).setValue("2x1");
        Phone.click(options, "tile_execute");
        assertFalse(options.isFinishing());
        assertEquals(options.getString(R.string.appIcon2x1), ShadowToast.getTextOfLatestToast());
    }
}
