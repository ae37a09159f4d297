package info.wellavan.launcher7.tiles;

import static info.wellavan.launcher7.Phone.tile;
import static info.wellavan.launcher7.db.LaunchDb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.CallLog;
import android.view.View;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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

    @Test
    @Config(qualifiers = "h3600dp") // one row per tile, all on the screen
    public void eachTileTypeIsMadeFromItsRowBindsAndDraws() {
        int y = 0;
        for (int type = 1; type <= KINDS.length; type++) {
            db().insertIcon(0, y, "T" + type, 0, type, "pkg.Main", "pkg", null);
            y += type == VERTICAL_HUB || type == WEBVIEW_VHUB ? 2 : 1;
        }
        assertNull(shadowOf(phone.startHome()).getNextStartedActivity()); // no tile wizard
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
    public void phoneAndSmsTilesShowTheCountsOfTheCallLogAndSmsRows() {
        db().insertIcon(0, 0, "", 0, PHONE_TILE, "pkg.Dialer", "pkg", "file:///android_asset/myicons/Phone.png");
        db().insertIcon(1, 0, "", 0, SMS_TILE, "pkg.Sms", "pkg", "file:///android_asset/myicons/Text.png");
        for (int[] call : new int[][] { { CallLog.Calls.MISSED_TYPE, 1 }, { CallLog.Calls.MISSED_TYPE, 1 },
                { CallLog.Calls.MISSED_TYPE, 0 }, { CallLog.Calls.INCOMING_TYPE, 1 } }) {
            phone.row("content://call_log/calls", "type", call[0], "new", call[1]);
        }
        for (int read : new int[] { 0, 0, 0, 1 }) {
            phone.row("content://sms/inbox", "read", read);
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

    @Test
    public void calendarTileShowsTheNextEventAndNotOneAlreadyOver() {
        long now = System.currentTimeMillis(), hour = 3600000L;
        phone.row("content://com.android.calendar/instances", "title", "Gym", "begin", now - 3 * hour, "end", now - hour);
        phone.row("content://com.android.calendar/instances", "title", "Dentist at the clinic on Main Street",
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
    public void flippingContactsTileShowsTheContactsPhotos() {
        for (String name : new String[] { "Ann", "Bob", "Cy" }) {
            phone.row("content://com.android.contacts/contacts", "display_name", name, "data15", Phone.png(Color.RED));
        }
        db().insertIcon(0, 0, "People", 0, CONTACTS_TILE, "pkg.People", "pkg", null);
        phone.startHome();
        BaseTile people = tile(FlippingContactsTile.class);
        Phone.await("a photo", () -> contains(shown(people), Color.RED));
    }

    @Test
    public void aTapOnALegacyWidgetHubReachesThePointOfTheWidgetUnderIt() {
        shadowOf(AppWidgetManager.getInstance(phone.app())).bindAppWidgetId(7, phone.installWidget().provider);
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
        Phone.tap(switcher, left + 20, top + 20);
        assertEquals(20, got[0], 1);
        assertEquals(20, got[1], 1);
    }

    @Test
    public void verticalHubFillsItsFaceWithItsColourAndWebHubNamesThePageAboveLoading() throws Exception {
        db().insertIcon(0, 0, "", 0, VERTICAL_HUB, "pkg.Main", "pkg", null);
        long webId = db().insertIcon(0, 2, "", 0, WEBVIEW_HUB, "http://example.com/", "", null);
        phone.app().openFileOutput("tile_" + webId + ".png", 0).close(); // a page capture that failed to save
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
}
