package info.wellavan.launcher7.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.OrientationPicker;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.ContactTile;
import info.wellavan.launcher7.tiles.PictureHub;
import info.wellavan.launcher7.tiles.WebHub;
import info.wellavan.launcher7.tiles.WidgetHub;
import info.wellavan.launcher7.tiles.WidgetTile;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The option screens of the special tiles, opened from the home screen's "add special tile" menu. */
@RunWith(RobolectricTestRunner.class)
public class SpecialTileSettingsTest {
    @Rule public final Phone phone = new Phone();
    private MainScreen home;

    @Before
    public void startHome() {
        LaunchDb.getInstance(phone.app()).insertIcon(0, 0, "Welcome!", 0, LaunchDb.WELCOME_TILE, "", "", "");
        home = phone.startHome();
    }

    @Test
    public void aPickedWidgetBecomesAWidgetTileOfTheSizeAndBackgroundChosenInItsOptions() {
        Settings1 s = LaunchDb.getInstance(home).getSettings1();
        s.allowOrientation = true; // so the new tile's layout is confirmed too (906)
        LaunchDb.getInstance(home).saveSettings(s);
        AppWidgetProviderInfo clock = phone.installWidget();
        BaseTile hub = addWidget(clock, "2x1", "transparent");
        assertEquals(WidgetHub.class, hub.getClass());
        assertEquals("transparent", LaunchDb.getInstance(home).getWidgetTileInfo(hub.getId()).bkg);
        assertEquals(WidgetTile.class, addWidget(clock, null, null).getClass());
    }

    /** The picker and the widget's setup answer; WidgetOptions (size and background, or its defaults) and OrientationPicker confirm. */
    private BaseTile addWidget(AppWidgetProviderInfo widget, String size, String background) {
        phone.pickWidget(home, phone.special("widget", 888).intent, widget);
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        WidgetOptions options = Robolectric.buildActivity(WidgetOptions.class, request.intent).setup().get();
        if (size != null) {
            ((ListPreference) options.findPreference(WidgetOptions.EXTRA_WIDGETSIZE)).setValue(size);
            ((ListPreference) options.findPreference(WidgetOptions.EXTRA_WIDGETBKG)).setValue(background);
        }
        Phone.click(options, "createwidget");
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        IntentForResult confirm = shadowOf(home).getNextStartedActivityForResult();
        OrientationPicker picker = Robolectric.buildActivity(OrientationPicker.class, confirm.intent).setup().get();
        picker.findViewById(R.id.createTileButton).performClick();
        assertEquals(confirm.intent.getExtras().keySet(), shadowOf(picker).getResultIntent().getExtras().keySet());
        return phone.added(confirm, picker);
    }

    @Test
    public void aBookmarkMakesAWideWebTile() {
        phone.row("content://browser/bookmarks", "title", "News", "url", "http://news.example.com/");
        IntentForResult request = phone.special("webpage", 895);
        WebtileSettings settings = Robolectric.buildActivity(WebtileSettings.class, request.intent).setup().get();
        ((Spinner) settings.findViewById(R.id.bookmarkSpinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.webTileSizes)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.webtilebutton).performClick();
        BaseTile tile = phone.added(request, settings);
        assertTrue(tile instanceof WebHub);
        assertEquals("http://news.example.com/", tile.getAppName());
    }

    @Test
    public void aPickedContactWithAPhotoMakesAContactTile() {
        Uri ann = phone.row("content://com.android.contacts/contacts", "display_name", "Ann Smith", "data15", Phone.png(Color.RED));
        IntentForResult request = phone.special("contact", 903);
        ContactTileSettings settings = Robolectric.buildActivity(ContactTileSettings.class, request.intent).setup().get();
        settings.findViewById(R.id.selectContact).performClick();
        IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ann));
        assertEquals("Ann Smith", ((TextView) settings.findViewById(R.id.contactName)).getText().toString());
        settings.findViewById(R.id.contacttilebutton).performClick();
        assertEquals(Integer.parseInt(ann.getLastPathSegment()), ((ContactTile) phone.added(request, settings)).mContactId);
    }

    @Test
    public void aPictureFromTheGalleryMakesAPictureHub() throws Exception {
        File picture = new File(home.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Phone.png(Color.RED));
        }
        IntentForResult request = phone.special("pichub", 911);
        PichubSettings settings = Robolectric.buildActivity(PichubSettings.class, request.intent).setup().get();
        ListView pictures = (ListView) settings.findViewById(R.id.imagelist);
        pictures.performItemClick(null, 0, 0);
        IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(2, pictures.getAdapter().getCount());
        settings.findViewById(R.id.createPichub).performClick();
        BaseTile tile = phone.added(request, settings);
        assertTrue(tile instanceof PictureHub);
        assertEquals(settings.getString(R.string.pictures), tile.titleText);
    }
}
