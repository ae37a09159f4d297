package info.wellavan.launcher7.tiles;

import static info.wellavan.launcher7.db.LaunchDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.OrientationPicker;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.WidgetOptions;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tiles on the start screen, checked on the pixels TestView draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesTest {

    @Rule public final Phone phone = new Phone();

    /** the tile LaunchDb.createTileFromDbCursor makes for each tile type, index = type - 1 */
    private static final Class<?>[] KINDS = { PhoneTile.class, SMSTile.class, Hub.class, Hub.class,
            SimpleTile.class, FlippingContactsTile.class, Hub.class, GMailTile.class, CalendarTile.class,
            BitmapTile.class, Hub.class, VerticalHub.class, WidgetTile.class, WidgetHub.class, WidgetTile.class,
            WidgetHub.class, FolderTile.class, WebTile.class, WebHub.class, WebVHub.class, MailTile.class,
            ContactTile.class, WelcomeTile.class, PictureHub.class };

    // ---- issue 7

    @Test
    @Config(qualifiers = "h3600dp") // one row per tile, all on the screen
    public void eachTileTypeIsMadeFromItsRowBindsAndDraws() {
        int y = 0;
        for (int type = 1; type <= KINDS.length; type++) {
            db().insertIcon(0, y, "T" + type, 0, type, "pkg.Main", "pkg", null);
            y += type == VERTICAL_HUB || type == WEBVIEW_VHUB ? 2 : 1;
        }
        phone.startHome();
        Bitmap screen = screen();
        List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
        assertEquals(KINDS.length, tiles.size());
        int w = BaseTile.TILE_WIDTH, m = BaseTile.MARGIN;
        for (BaseTile t : tiles) {
            String kind = "type " + t.getTileType();
            assertEquals(kind, KINDS[t.getTileType() - 1], t.getClass());
            Rect r = t.calcMyRect();
            // a contact tile shows only its contact's photo, which a bare row has not
            assertTrue(kind, t instanceof ContactTile || painted(screen, r.left + w / 2, r.top + w / 2));
            assertEquals(kind + " takes both columns", t instanceof Hub, painted(screen, r.left + w + m + w / 2, r.top + w / 2));
            assertTrue(kind, !(t instanceof VerticalHub) || painted(screen, r.left + w / 2, r.top + w + m + w / 2));
        }
    }

    @Test
    public void aWidgetPickedThroughTheMenuBecomesAWidgetTileOfTheChosenSize() {
        db().createDefaultSet();
        Settings1 s = db().getSettings1();
        s.allowOrientation = true; // so the new tile's layout is confirmed too (906)
        db().saveSettings(s);
        AppWidgetProviderInfo clock = installClockWidget();
        MainScreen home = phone.startHome();

        BaseTile hub = addWidget(home, clock, "2x1");
        assertEquals(WidgetHub.class, hub.getClass());
        assertEquals(2 * BaseTile.TILE_WIDTH + BaseTile.MARGIN, hub.getTileWidth());
        BaseTile tile = addWidget(home, clock, null);
        assertEquals(WidgetTile.class, tile.getClass());
        assertEquals(BaseTile.TILE_WIDTH, tile.getTileWidth());
    }

    // ---- issues 7 and 12

    @Test
    public void phoneAndSmsTilesShowTheCountsOfTheCallLogAndSmsRows() {
        db().insertIcon(0, 0, "", 0, PHONE_TILE, "pkg.Dialer", "pkg", null);
        db().insertIcon(1, 0, "", 0, SMS_TILE, "pkg.Sms", "pkg", null);
        for (int[] call : new int[][] { { CallLog.Calls.MISSED_TYPE, 1 }, { CallLog.Calls.MISSED_TYPE, 1 },
                { CallLog.Calls.MISSED_TYPE, 0 }, { CallLog.Calls.INCOMING_TYPE, 1 } }) {
            row(CallLog.Calls.CONTENT_URI, "type", call[0], "new", call[1]);
        }
        for (int read : new int[] { 0, 0, 0, 1 }) {
            row(Uri.parse("content://sms/inbox"), "read", read);
        }
        phone.startHome();
        BaseTile calls = tile(PhoneTile.class), texts = tile(SMSTile.class);
        Bitmap callsShown = shown(calls), textsShown = shown(texts);
        assertTrue(countShown(callsShown));
        assertTrue(countShown(textsShown));

        ViewGlobals.myMainScreen.setMissedCallCount(0);
        assertFalse(countShown(shown(calls)));
        ViewGlobals.myMainScreen.setMissedCallCount(2);
        ViewGlobals.myMainScreen.setMissedSMSCount(3);
        assertTrue(callsShown.sameAs(shown(calls)));
        assertTrue(textsShown.sameAs(shown(texts)));
    }

    // ---- issue 12

    @Test
    public void calendarTileShowsTheNextEventAndNotOneAlreadyOver() {
        long now = System.currentTimeMillis(), hour = 3600000L;
        row(Uri.parse("content://com.android.calendar/instances"), "title", "Gym", "begin", now - 3 * hour, "end", now - hour);
        row(Uri.parse("content://com.android.calendar/instances"), "title", "Dentist at the clinic on Main Street",
                "begin", now + hour, "end", now + 2 * hour);
        db().insertIcon(0, 0, "Calendar", 0, CALENDAR_TILE, "pkg.Cal", "pkg", null);
        phone.startHome();
        BaseTile calendar = tile(CalendarTile.class);
        shown(calendar); // this frame reads the calendar
        // the event line: the dentist runs into the hub's second column, "Gym" would not
        int line = (int) calendar.mkUnit(28);
        assertTrue(inkRight(shown(calendar), 0, line) > BaseTile.TILE_WIDTH + BaseTile.MARGIN);
    }

    @Test
    public void flippingContactsTileShowsTheContactsPhotos() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String name : new String[] { "Ann", "Bob", "Cy" }) {
            row(Uri.parse("content://com.android.contacts/contacts"), "display_name", name, "data15", png.toByteArray());
        }
        db().insertIcon(0, 0, "People", 0, CONTACTS_TILE, "pkg.People", "pkg", null);
        phone.startHome();
        BaseTile people = tile(FlippingContactsTile.class);
        boolean photoShown = false;
        for (int i = 0; i < 250 && !photoShown; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            photoShown = contains(shown(people), Color.RED);
        }
        assertTrue(photoShown);
    }

    // ---- issue 11

    @Test
    public void aTapOnALegacyWidgetHubReachesThePointOfTheWidgetUnderIt() {
        AppWidgetProviderInfo clock = installClockWidget();
        shadowOf(AppWidgetManager.getInstance(phone.app())).bindAppWidgetId(7, clock.provider);
        db().setWidgetTileInfo((int) db().insertIcon(0, 0, "", 0, WIDGET_HUB, "", "", ""), 7, "theme");
        MainScreen home = phone.startHome();
        WidgetHub hub = tile(WidgetHub.class);
        final float[] got = new float[2];
        View content = new View(home);
        content.setOnTouchListener((v, e) -> {
            got[0] = e.getX();
            got[1] = e.getY();
            return true;
        });
        hub.widgetView.addView(content);

        // the widget, smaller than the hub, is drawn unscaled in its middle
        Rect r = hub.calcMyRect();
        float left = r.left + (hub.getTileWidth() - hub.widgetView.getWidth()) / 2f;
        float top = r.top + (BaseTile.TILE_WIDTH - hub.widgetView.getHeight()) / 2f;
        View switcher = home.findViewById(R.id.swipeView);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            long t = SystemClock.uptimeMillis();
            switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + 20, top + 20, 0));
        }
        assertEquals(20, got[0], 1);
        assertEquals(20, got[1], 1);
    }

    @Test
    public void verticalHubFillsItsFaceWithItsColourAndWebHubNamesThePageAboveLoading() {
        db().insertIcon(0, 0, "", 0, VERTICAL_HUB, "pkg.Main", "pkg", null);
        db().insertIcon(0, 2, "", 0, WEBVIEW_HUB, "http://example.com/", "", null);
        phone.startHome();
        BaseTile vertical = tile(VerticalHub.class), web = tile(WebHub.class);
        int w = BaseTile.TILE_WIDTH;
        assertEquals(vertical.getColor(), shown(vertical).getPixel(w / 2, w));
        // "Loading (0%)..." stands on the bottom line; the name's letters stand on the line above it
        int nameLine = w - (int) web.mkUnit(32);
        assertTrue(inkRight(shown(web), nameLine - (int) web.mkUnit(8), nameLine) >= 0);
    }

    // ---- helpers

    private LaunchDb db() {
        return LaunchDb.getInstance(phone.app());
    }

    private void row(Uri uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            String key = (String) columns[i];
            Object v = columns[i + 1];
            if (v instanceof byte[]) {
                values.put(key, (byte[]) v);
            } else if (v instanceof Number) {
                values.put(key, ((Number) v).longValue());
            } else {
                values.put(key, (String) v);
            }
        }
        phone.app().getContentResolver().insert(uri, values);
    }

    private static <T extends BaseTile> T tile(Class<T> kind) {
        for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
            if (t.getClass() == kind) {
                return kind.cast(t);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** the start screen as TestView draws it */
    private static Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(ViewGlobals.myMainScreen.getWidth(), ViewGlobals.myMainScreen.getHeight(),
                Bitmap.Config.ARGB_8888);
        ViewGlobals.myMainScreen.draw(new Canvas(b));
        return b;
    }

    /** what the screen shows at the tile's place */
    private static Bitmap shown(BaseTile t) {
        Bitmap screen = screen();
        Rect r = t.calcMyRect();
        return Bitmap.createBitmap(screen, r.left, r.top, r.width(), r.height());
    }

    private static boolean painted(Bitmap screen, int x, int y) {
        return Color.alpha(screen.getPixel(x, y)) == 255;
    }

    /** the rightmost x of the rows top..bottom-1 whose pixel stands out from the top left corner's, -1 if none */
    private static int inkRight(Bitmap b, int top, int bottom) {
        int bg = b.getPixel(0, 0);
        for (int x = b.getWidth() - 1; x >= 0; x--) {
            for (int y = top; y < bottom; y++) {
                int p = b.getPixel(x, y); // (the faces are dithered)
                if (Math.abs(Color.red(p) - Color.red(bg)) + Math.abs(Color.green(p) - Color.green(bg))
                        + Math.abs(Color.blue(p) - Color.blue(bg)) > 48) {
                    return x;
                }
            }
        }
        return -1;
    }

    private static boolean contains(Bitmap b, int colour) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : pixels) {
            if (p == colour) {
                return true;
            }
        }
        return false;
    }

    /** a count stands right of the tile's icon, where the icon alone does not reach */
    private static boolean countShown(Bitmap shown) {
        int w = BaseTile.TILE_WIDTH;
        return inkRight(shown, w / 4, w * 3 / 4) > w / 2 + BaseTile.ICON_WIDTH / 2 + 2;
    }

    private AppWidgetProviderInfo installClockWidget() {
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("pkg.clock", "pkg.clock.Clock");
        clock.minWidth = 60;
        clock.minHeight = 60;
        clock.configure = new ComponentName("pkg.clock", "pkg.clock.Setup");
        shadowOf(AppWidgetManager.getInstance(phone.app())).addInstalledProvider(clock);
        return clock;
    }

    /** menu, special tiles, widget; the picker, the widget's setup, WidgetOptions (size, or its default) and OrientationPicker answer */
    private BaseTile addWidget(MainScreen home, AppWidgetProviderInfo clock, String size) {
        shadowOf(home).clickMenuItem(R.id.addSpecials);
        List<String> specials = Arrays.asList(home.getResources().getStringArray(R.array.specialTileValues));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(specials.indexOf("widget"));

        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        int widgetId = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(home)).bindAppWidgetId(widgetId, clock.provider);
        Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, picked);

        Intent setup = shadowOf(home).getNextStartedActivity();
        assertEquals(clock.configure, setup.getComponent());
        shadowOf(home).receiveResult(setup, Activity.RESULT_OK, picked);

        Intent optionsIntent = shadowOf(home).getNextStartedActivity();
        WidgetOptions options = Robolectric.buildActivity(WidgetOptions.class, optionsIntent).setup().get();
        if (size != null) {
            ((android.preference.ListPreference) options.findPreference(WidgetOptions.EXTRA_WIDGETSIZE)).setValue(size);
        }
        options.findPreference("createwidget").performClick(options.getPreferenceScreen());
        shadowOf(home).receiveResult(optionsIntent, Activity.RESULT_OK, shadowOf(options).getResultIntent());

        Intent orientationIntent = shadowOf(home).getNextStartedActivity();
        OrientationPicker orientation = Robolectric.buildActivity(OrientationPicker.class, orientationIntent).setup().get();
        orientation.findViewById(R.id.createTileButton).performClick();
        shadowOf(home).receiveResult(orientationIntent, Activity.RESULT_OK, shadowOf(orientation).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
        return tiles.get(tiles.size() - 1);
    }
}
