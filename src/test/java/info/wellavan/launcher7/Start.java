/*
 * Runs a whole first start of the launcher and reports it on standard output. It installs eight
 * apps and puts unread SMS and missed calls into the device's providers, then starts MainScreen.
 * It completes the tile wizard by picking one app per row and lets the screen run while drawing it
 * into a bitmap saved as target/start.png. The printed lines list the tiles and apps; the asserts
 * check only the first two tiles' counters and the app count. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: Android (Robolectric as the host) starts Launcher7App, then MainScreen through the HOME intent, on a
 * phone with a few apps, unread SMS and new missed calls. The first start opens the tile wizard, which is run as a
 * user would; then it prints what the start screen holds and draws it to target/start.png.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        // the first seven in the order of the wizard's list: phone, SMS, browser, market, contacts, videos, music
        String[][] apps = { { "com.android.dialer", "Phone" }, { "com.android.mms", "Messaging" },
                { "com.android.browser", "Browser" }, { "com.android.vending", "Market" },
                { "com.android.contacts", "People" }, { "com.android.gallery3d", "Videos" },
                { "com.android.music", "Music" }, { "com.android.calendar", "Calendar" } };
        // Kept in install order, so wizard row i is answered with installed.get(i).
        List<ComponentName> installed = new ArrayList<ComponentName>();
        for (String[] app : apps) {
            installed.add(phone.installApp(app[0], app[1]));
        }
        // Three rows with read 0 and one with read 1: the SMS tile is expected to count 3.
        phone.row("content://sms/inbox", "address", "+15550101", "read", 0);
        phone.row("content://sms/inbox", "address", "+15550102", "read", 0);
        phone.row("content://sms/inbox", "address", "+15550103", "read", 0);
        phone.row("content://sms/inbox", "address", "+15550104", "read", 1);
        // Two missed calls and one incoming call; only the missed ones should make up the phone
        // tile's count of 2.
        phone.row("content://call_log/calls", "number", "+15550201", "type", CallLog.Calls.MISSED_TYPE);
        phone.row("content://call_log/calls", "number", "+15550202", "type", CallLog.Calls.MISSED_TYPE);
        phone.row("content://call_log/calls", "number", "+15550203", "type", CallLog.Calls.INCOMING_TYPE);
        System.out.println("Android starts " + phone.app().getClass().getSimpleName() + ", then MainScreen through the"
                + " HOME intent, on a phone with " + apps.length + " apps, 3 unread SMS and 2 new missed calls");

        MainScreen home = phone.startHome();
        // With no tiles in the database, the start opens TileWizard for a result.
        IntentForResult wizardStart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TileWizard.class.getName(), wizardStart.intent.getComponent().getClassName());
        System.out.println("No tiles yet: it opens " + wizardStart.intent.getComponent().getShortClassName()
                + "; the user picks an app for each of its tiles and presses Go");
        TileWizard wizard = Robolectric.buildActivity(TileWizard.class, wizardStart.intent).setup().get();
        ListView list = (ListView) wizard.findViewById(R.id.wizconfig);
        // Each row click starts an app picker; it is answered with the app of the same index,
        // which is why the list above begins with the wizard's seven apps in its order.
        for (int i = 0; i < list.getCount(); i++) {
            shadowOf(list).performItemClick(i);
            shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra(ApplicationSelector.EXTRA_SELECTED_ITEM, installed.get(i)));
        }
        // Go sets the wizard's result, which is then handed to the home screen as the system would
        // on its finish.
        wizard.findViewById(R.id.wizGoButton).performClick();
        shadowOf(home).receiveResult(wizardStart.intent, shadowOf(wizard).getResultCode(),
                shadowOf(wizard).getResultIntent());
        // Waits for the loader that the result started to bind the new tiles.
        phone.settle();

        View screen = home.getWindow().getDecorView();
        // Sized to the laid-out decor view; show redraws into this same bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        show(screen, picture);
        PopupWindow tutorial = shadowOf(phone.app()).getLatestPopupWindow();
        // A tutorial popup may be up once the tiles are bound; if so, it is closed and back
        // returns to the start before the picture is taken again.
        if (tutorial != null && tutorial.isShowing()) {
            System.out.println("The tutorial shows the app list; the user closes it and goes back to the start");
            tutorial.dismiss();
            home.onBackPressed();
            show(screen, picture);
        }

        List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
        System.out.println("The start screen holds " + tiles.size() + " tiles:");
        for (BaseTile t : tiles) {
            // The counter appears only when it is above zero.
            System.out.println("  " + t.getClass().getSimpleName() + " \"" + t.titleText + "\" at " + t.xLoc + ","
                    + t.yLoc + (t.counter > 0 ? ", count " + t.counter : ""));
        }
        List<CharSequence> names = new ArrayList<CharSequence>();
        for (AppItem app : phone.app().applications) {
            names.add(app.title);
        }
        System.out.println("The app list holds " + names.size() + " apps: " + names);
        // The path is relative to the working directory, and the target folder must already exist
        // there.
        FileOutputStream png = new FileOutputStream("target/start.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("Picture of the screen: target/start.png");

        // Both tiles' class and counter go into one string, so a failure shows both at once.
        assertEquals("[PhoneTile 2, SMSTile 3]", "[" + tiles.get(0).getClass().getSimpleName() + " "
                + tiles.get(0).counter + ", " + tiles.get(1).getClass().getSimpleName() + " " + tiles.get(1).counter + "]");
        // Eight installed apps plus one entry for the launcher give 9.
        assertEquals(apps.length + 1, names.size()); // and the launcher itself
    }

    /** A second of the display: the clock runs and the screen is drawn at each frame. */
    private static void show(View screen, Bitmap picture) {
        // t takes 0, 16, up to 992, which is 63 frames of 16 ms; each frame advances the looper
        // clock and then draws the whole view.
        for (int t = 0; t < 1000; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(picture));
        }
    }
}
