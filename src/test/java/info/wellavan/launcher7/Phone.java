package info.wellavan.launcher7;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.taltelio.android.wp7ui.statusbar.BatteryListener;
import com.taltelio.android.wp7ui.statusbar.PhoneListener;

import devicestandin.DeviceProviders;

import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stand-in phone the tests run the launcher on, as a JUnit rule: it forgets the singletons an
 * earlier test left in this JVM, registers the device's providers, installs apps and starts the home
 * screen as Android does, through the HOME intent, letting the loader finish.
 */
public class Phone extends ExternalResource {

    public ActivityController<MainScreen> home;
    private final List<DeviceProviders> providers = new ArrayList<>();

    @Override
    protected void before() {
        ReflectionHelpers.setStaticField(LaunchDb.class, "instance", null);
        ReflectionHelpers.setStaticField(PhoneListener.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BatteryListener.class, "mInstance", null);
        ViewGlobals.myMainScreen = null;
        ViewGlobals.currentAppView = null;
        ViewGlobals.mActiveFolderPopup = null;
        ViewGlobals.activityPaused.set(false);
        for (String authority : DeviceProviders.AUTHORITIES) {
            providers.add(Robolectric.setupContentProvider(DeviceProviders.class, authority));
        }
    }

    @Override
    protected void after() {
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
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Starts MainScreen through the HOME intent and lets the loader finish. */
    public MainScreen startHome() {
        home = Robolectric.buildActivity(MainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        settle();
        return home.get();
    }

    /** Lets the loader thread and everything it posted to the main thread finish. */
    public void settle() {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!app().getModel().isRunning()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the loader did not finish");
    }
}
