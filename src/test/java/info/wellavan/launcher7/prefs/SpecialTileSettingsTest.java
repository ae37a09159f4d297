package info.wellavan.launcher7.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.ContactTile;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.tiles.PictureHub;
import info.wellavan.launcher7.tiles.WebHub;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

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
    public void theWidgetBackgroundChosenInItsOptionsIsKeptWithTheTile() {
        IntentForResult pick = special("widget", 888);
        int widgetId = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        clock.minWidth = clock.minHeight = 100;
        shadowOf(AppWidgetManager.getInstance(home)).addBoundWidget(widgetId, clock);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(890, request.requestCode);
        WidgetOptions options = Robolectric.buildActivity(WidgetOptions.class, request.intent).setup().get();
        ((ListPreference) options.findPreference("widgetbkg")).setValue("transparent");
        click(options, "createwidget");
        BaseTile tile = added(request, options);
        assertEquals("transparent", LaunchDb.getInstance(home).getWidgetTileInfo(tile.getId()).bkg);
    }

    @Test
    public void aSavedFolderMakesAFolderTileNamedAfterIt() {
        LaunchDb.getInstance(home).saveFolders(home, Arrays.asList(folder(7, "Tools"), folder(8, "Games")));
        IntentForResult request = special("folder", 900);
        FolderTileSettings settings = Robolectric.buildActivity(FolderTileSettings.class, request.intent).setup().get();
        ((Spinner) settings.findViewById(R.id.folderspinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.foldertilebutton).performClick();
        BaseTile tile = added(request, settings);
        assertEquals(7, ((FolderTile) tile).getFolderId());
        assertEquals("Tools", tile.titleText);
    }

    @Test
    public void aBookmarkMakesAWideWebTile() {
        ContentValues bookmark = new ContentValues();
        bookmark.put("title", "News");
        bookmark.put("url", "http://news.example.com/");
        home.getContentResolver().insert(Uri.parse("content://browser/bookmarks"), bookmark);
        IntentForResult request = special("webpage", 895);
        WebtileSettings settings = Robolectric.buildActivity(WebtileSettings.class, request.intent).setup().get();
        ((Spinner) settings.findViewById(R.id.bookmarkSpinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.webTileSizes)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.webtilebutton).performClick();
        BaseTile tile = added(request, settings);
        assertTrue(tile instanceof WebHub);
        assertEquals("http://news.example.com/", tile.getAppName());
    }

    @Test
    public void theMailboxKindShowsItsFieldsAndNamesTheTile() {
        IntentForResult request = special("email", 897);
        MailTileSettings settings = Robolectric.buildActivity(MailTileSettings.class, request.intent).setup().get();
        TextView title = settings.findViewById(R.id.visualsroot).findViewById(R.id.tileTitle);
        ((Spinner) settings.findViewById(R.id.mailboxTypeSpinner)).setSelection(3); // Exchange
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.exchangeSettings).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.imapSettings).getVisibility());
        assertEquals(settings.getString(R.string.mailOutlook), title.getText().toString());
        ((Spinner) settings.findViewById(R.id.mailboxTypeSpinner)).setSelection(1); // Google
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.imapSettings).getVisibility());
        assertEquals("@gmail.com", ((TextView) settings.findViewById(R.id.imapAccount)).getText().toString());
        assertEquals(settings.getString(R.string.mailGMail), title.getText().toString());
        assertNotNull(settings.findViewById(R.id.face0TitleText)); // the extras page
    }

    @Test
    public void aPickedContactWithAPhotoMakesAContactTile() {
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Ann Smith");
        contact.put("data15", png());
        Uri uri = home.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), contact);
        IntentForResult request = special("contact", 903);
        ContactTileSettings settings = Robolectric.buildActivity(ContactTileSettings.class, request.intent).setup().get();
        settings.findViewById(R.id.selectContact).performClick();
        IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Ann Smith", ((TextView) settings.findViewById(R.id.contactName)).getText().toString());
        settings.findViewById(R.id.contacttilebutton).performClick();
        BaseTile tile = added(request, settings);
        assertEquals(Integer.parseInt(uri.getLastPathSegment()), ((ContactTile) tile).mContactId);
    }

    @Test
    public void aPictureFromTheGalleryMakesAPictureHub() throws Exception {
        File picture = new File(home.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png());
        }
        IntentForResult request = special("pichub", 911);
        PichubSettings settings = Robolectric.buildActivity(PichubSettings.class, request.intent).setup().get();
        ListView pictures = (ListView) settings.findViewById(R.id.imagelist);
        pictures.performItemClick(null, 0, 0);
        IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(2, pictures.getAdapter().getCount());
        settings.findViewById(R.id.createPichub).performClick();
        BaseTile tile = added(request, settings);
        assertTrue(tile instanceof PictureHub);
        assertEquals(settings.getString(R.string.pictures), tile.titleText);
    }

    private IntentForResult special(String kind, int requestCode) {
        shadowOf(home).clickMenuItem(R.id.addSpecials);
        List<String> kinds = Arrays.asList(home.getResources().getStringArray(R.array.specialTileValues));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kinds.indexOf(kind), 0);
        IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    private static List<BaseTile> tiles() {
        return ViewGlobals.myMainScreen.getTiles();
    }

    /** Hands the screen's result back to the home screen and returns the tile it added. */
    private BaseTile added(IntentForResult request, Activity settings) {
        assertTrue(settings.isFinishing());
        int before = tiles().size();
        shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        for (int i = 0; i < 100 && tiles().size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            phone.settle();
        }
        assertEquals(before + 1, tiles().size());
        return tiles().get(before);
    }

    /** Clicks the preference with this key in the screen's list, as a tap does. */
    static void click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static FolderItem folder(long id, String name) {
        FolderItem folder = new FolderItem();
        folder.id = id;
        folder.name = name;
        return folder;
    }

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
