package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taltelio.android.wp7ui.statusbar.BatteryListener;
import com.taltelio.android.wp7ui.statusbar.PhoneListener;

import devicestandin.DeviceProviders;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stand-in phone the tests run the launcher on, as a JUnit rule: it forgets the singletons an
 * earlier test left in this JVM, registers the device's providers, installs apps and starts the home
 * screen as Android does, through the HOME intent, letting the loader finish; and it takes the steps
 * that many tests share.
 */
public class Phone extends ExternalResource {

    public ActivityController<MainScreen> home;
    private final List<DeviceProviders> providers = new ArrayList<>();

    @Override
    protected void before() {
        // The earlier test's singletons would otherwise keep its application and open database in
        // this JVM.
        ReflectionHelpers.setStaticField(LaunchDb.class, "instance", null);
        ReflectionHelpers.setStaticField(PhoneListener.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BatteryListener.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TestView.class, "tiles", null);
        ViewGlobals.myMainScreen = null;
        ViewGlobals.currentAppView = null;
        ViewGlobals.mActiveFolderPopup = null;
        // A test that paused the home screen leaves this set.
        ViewGlobals.activityPaused.set(false);
        // Registers one provider for each authority, so every test starts with empty tables.
        for (String authority : DeviceProviders.AUTHORITIES) {
            providers.add(Robolectric.setupContentProvider(DeviceProviders.class, authority));
        }
    }

    @Override
    protected void after() {
        // Read through reflection, so a test that never opened the database does not create one
        // just to close it.
        LaunchDb db = ReflectionHelpers.getStaticField(LaunchDb.class, "instance");
        if (db != null) {
            db.closeDb();
        }
        for (DeviceProviders provider : providers) {
            provider.shutdown();
        }
    }

    public Launcher7App app() {
        return (Launcher7App) RuntimeEnvironment.getApplication();
    }

    /** Installs a package with one launcher activity, pkg + ".Main", labelled label. */
    public ComponentName installApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // The label the package manager reports is the one apps are titled and sorted by.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // Only activities with a MAIN/LAUNCHER filter are found as launchable apps.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Starts MainScreen through the HOME intent and lets the loader finish. */
    public MainScreen startHome() {
        // setup() runs create, start and resume, as a real start of the home screen would.
        home = Robolectric.buildActivity(MainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        settle();
        return home.get();
    }

    /** Lets the loader thread and everything it posted to the main thread finish. */
    public void settle() {
        await("the loader", () -> !app().getModel().isRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while other threads work. */
    public static void await(String what, BooleanSupplier done) {
        // 3000 rounds of 10 ms give the 30 s in the failure message.
        for (int i = 0; i < 3000; i++) {
            // Idling before each check lets work that the other thread posted to the main thread
            // run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("waited 30 s for " + what);
    }

    /** Installs the app and puts a plain tile of it at x,y in the database; returns the tile's id. */
    public int appTile(String pkg, String label, int x, int y) {
        ComponentName app = installApp(pkg, label);
        // The database returns a long row id, which is narrowed to an int.
        return (int) LaunchDb.getInstance(app()).insertIcon(x, y, label, 0, LaunchDb.PLAIN_TILE, app.getClassName(), pkg, "");
    }

    /** Puts a row (column, value, column, value...) into the device's provider stand-in; returns its uri. */
    public Uri row(String uri, Object... columns) {
        ContentValues values = new ContentValues();
        // Arguments go in pairs, so an odd count throws on columns[i + 1].
        for (int i = 0; i < columns.length; i += 2) {
            Object v = columns[i + 1];
            if (v instanceof byte[]) {
                values.put((String) columns[i], (byte[]) v);
            } else if (v instanceof Number) {
                // Integer and Long values are both stored as long.
                values.put((String) columns[i], ((Number) v).longValue());
            } else {
                // Any other type throws ClassCastException; a null value is stored as null.
                values.put((String) columns[i], (String) v);
            }
        }
        return app().getContentResolver().insert(Uri.parse(uri), values);
    }

    /** A small PNG of one colour, as a photo or a picture file holds it. */
    public static byte[] png(int colour) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** The first tile of this kind on the start screen. */
    public static <T extends BaseTile> T tile(Class<T> kind) {
        for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
            // An exact class match, so subclasses of kind are not returned.
            if (t.getClass() == kind) {
                return kind.cast(t);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** Long-presses the app in the home screen's app list and picks the entry at item of its menu. */
    public void appMenu(ComponentName app, int item) {
        ListView apps = (ListView) home.get().findViewById(R.id.theList);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            Object row = apps.getAdapter().getItem(i);
            if (row instanceof AppItem && app.equals(((AppItem) row).componentName)) {
                // The row must be on screen, because child views are indexed from the first
                // visible position. Every matching row is long-pressed, so the menu used is the
                // one from the last match.
                apps.getChildAt(i - apps.getFirstVisiblePosition()).performLongClick();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
    }

    /** Picks kind (one of R.array.specialTileValues) in the home screen's "add special tile" menu. */
    public IntentForResult special(String kind, int requestCode) {
        shadowOf(home.get()).clickMenuItem(R.id.addSpecials);
        List<String> kinds = Arrays.asList(app().getResources().getStringArray(R.array.specialTileValues));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, kinds.indexOf(kind), 0);
        IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** Hands the result of the screen opened for request to the home screen; returns the tile it added. */
    public BaseTile added(IntentForResult request, Activity screen) {
        // The screen must already have called finish() with its result.
        assertTrue(screen.isFinishing());
        List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
        int before = tiles.size();
        shadowOf(home.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The tile is added asynchronously, so this polls up to 100 rounds of 100 ms until the
        // count grows. The new tile is expected at the end of the list.
        for (int i = 0; i < 100 && tiles.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        assertEquals(before + 1, tiles.size());
        return tiles.get(before);
    }

    /** Clicks the preference with this key in the screen's list, as a tap does. */
    public static void click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity with the Preference object the screen holds.
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** A finger's tap on v at x,y: down, then up. */
    public static void tap(View v, float x, float y) {
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            long t = SystemClock.uptimeMillis();
            // Each action gets its own event, and both its down time and event time are t.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    /** Taps the second accent (purple) of the picker's grid, under its status bar. */
    public static void tapSecondAccent(AccentPicker picker) {
        // The content view's first child holds the status bar at index 0 and the accent grid at
        // index 1.
        ViewGroup base = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.id.wp7Statusbar, base.getChildAt(0).getId());
        View accents = base.getChildAt(1);
        float w = accents.getWidth();
        long t = SystemClock.uptimeMillis();
        // Only an up is sent. With w = 400 the tap lands at (150, 50), the centre of the second
        // cell in a top row of four square 100-pixel cells.
        accents.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * 3 / 8, w / 8, 0));
        assertTrue(picker.isFinishing());
    }

    /** Installs a clock widget that has a setup step. */
    public AppWidgetProviderInfo installWidget() {
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.Clock");
        clock.minWidth = clock.minHeight = 60;
        // Setting configure makes the widget pick be followed by a setup screen.
        clock.configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(clock);
        return clock;
    }

    /** Answers, as the system and the widget do, the widget pick that the screen started, then the widget's setup. */
    public void pickWidget(Activity screen, Intent pick, AppWidgetProviderInfo widget) {
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        // -1 if the screen put no id in the pick intent.
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binds the id, so that afterwards it resolves to this widget's provider.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, widget.provider);
        Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent setup = shadowOf(screen).getNextStartedActivity();
        assertEquals(widget.configure, setup.getComponent());
        // The setup answers with the same id extra as the pick.
        shadowOf(screen).receiveResult(setup, Activity.RESULT_OK, picked);
    }
}
