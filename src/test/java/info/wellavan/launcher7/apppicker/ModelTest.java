/*
 * Robolectric tests of the launcher's application list. The first test installs apps, starts the
 * home screen and checks the list's order, then installs one more app and announces it by
 * broadcast. The second test saves the list through the menu's caching entry and shows that a
 * reload still includes an app already removed from the package manager.
 */
package info.wellavan.launcher7.apppicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.AppItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app list the Model loads for the start screen: from the PackageManager, or from the turbo.boost cache. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void theAppListHoldsTheInstalledAppsByNameAndAnAppInstalledLaterJoinsIt() {
        phone.installApp("com.example.zebra", "Zebra");
        phone.installApp("com.example.alarm", "alarm");
        phone.installApp("com.example.mail", "Mail");
        MainScreen home = phone.startHome();
        // Titles sort without regard to case: "alarm" comes before "Launcher 7" although lowercase
        // 'a' follows 'L' in character-code order. The launcher also lists itself.
        assertEquals("[alarm, Launcher 7, Mail, Zebra]", titles(phone.app().applications));

        phone.installApp("com.example.banjo", "Banjo");
        phone.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.banjo")));
        ShadowLooper.idleMainLooper();
        assertEquals("[alarm, Banjo, Launcher 7, Mail, Zebra]", titles(phone.app().applications));
        assertEquals("[alarm, Banjo, Launcher 7, Mail, Zebra]", titles(home.applicationPicker.getFilteredApps()));
    }

    @Test
    public void theMenusAppListCacheWritesTurboBoostAndTheNextLoadTakesTheAppsFromIt() {
        phone.installApp("com.example.alarm", "Alarm");
        ComponentName mail = phone.installApp("com.example.mail", "Mail");
        MainScreen home = phone.startHome();
        // AsyncTasks now run on the calling thread, so the cache write started from the dialog has
        // finished before the file is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(home).clickMenuItem(R.id.caching);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        phone.settle();
        assertTrue(home.getFileStreamPath("turbo.boost").exists());

        // Mail still appears after the reload although the package manager no longer has it, which
        // shows the list was read from turbo.boost.
        shadowOf(home.getPackageManager()).removeActivity(mail);
        phone.app().resetModel();
        phone.settle();
        assertEquals("[Alarm, Launcher 7, Mail]", titles(phone.app().applications));
    }

    /** The titles of the apps, without the list's jump letters. */
    private static String titles(List<AppItem> apps) {
        List<CharSequence> out = new ArrayList<CharSequence>();
        for (AppItem app : apps) {
            // Entries without a component are the jump-letter headers, so checking componentName
            // is how they are left out.
            if (app.componentName != null) {
                out.add(app.title);
            }
        }
        return out.toString();
    }
}
