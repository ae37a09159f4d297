/*
 * Robolectric tests that state saved by the launcher survives a reload. An app hidden through the
 * list's filter mode stays out of the list after the model is reset. A CubeTile's four face
 * settings, written by saveCubeLaunchInfo, are read back unchanged by a fresh CubeTile.
 */
package info.wellavan.launcher7.db;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.tiles.CubeTile;
import info.wellavan.launcher7.views.Wp7AppPickerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    @Rule
    public final Phone phone = new Phone();

    @Test
    public void anAppHiddenFromTheListStaysHiddenAfterAReload() {
        phone.installApp("com.example.notes", "Notes");
        phone.installApp("com.example.maps", "Maps");
        MainScreen home = phone.startHome();
        Wp7AppPickerView list = (Wp7AppPickerView) home.applicationPicker;
        shadowOf(home).clickMenuItem(R.id.filterApps);
        ListView lv = (ListView) list.findViewById(R.id.theList);
        // The row index counts letter headers too, and it is passed as both the position and the
        // id of the click.
        int maps = titles(list).indexOf("Maps");
        lv.performItemClick(null, maps, maps);
        list.findViewById(R.id.filterok).performClick();

        phone.app().getModel().reset();
        phone.settle();
        // Maps is gone and so is its letter header, leaving the headers for Launcher 7 and Notes
        // as the two empty rows.
        assertEquals(List.of("", "Launcher 7", "", "Notes"), titles(list));
    }

    /** The list's rows, the letter headers as "". */
    private static List<String> titles(Wp7AppPickerView list) {
        List<String> out = new ArrayList<String>();
        for (AppItem ai : list.getFilteredApps()) out.add(ai.title == null ? "" : ai.title.toString());
        return out;
    }

    @Test
    public void theFourCubeFacesComeBack() {
        CubeTile cube = new CubeTile(7, 0, 0, 0, "Mail", "", "", "", LaunchDb.MAIL_TILE);
        // Face values differ so each field's cases are covered. Face 1 gets no intent and only
        // face 2 an icon resource. Even faces get the colour flag, with colours 0xFF000010 to
        // 0xFF000013. Only face 3 gets the icon flag and only face 0 the background flag.
        for (int face = 0; face < 4; face++) {
            Intent shortcut = face == 1 ? null : new Intent(Intent.ACTION_VIEW).setClassName("com.example.maps", "Face" + face);
            cube.setShortcutLaunchInfo(face, face == 2 ? Intent.ShortcutIconResource.fromContext(phone.app(), R.drawable.sparkle) : null,
                    shortcut, "Title" + face, "Face" + face);
            cube.setFaceColor(face, face % 2 == 0, 0xFF000010 + face);
            cube.setFaceIcon(face, face == 3, "content://icons/" + face);
            cube.setFaceBackground(face, face == 0, "file:///android_asset/bkg" + face + ".png");
        }
        cube.saveCubeLaunchInfo(phone.app());
        // Built with the same arguments as the first cube, so only the save and load can carry the
        // face settings across.
        CubeTile back = new CubeTile(7, 0, 0, 0, "Mail", "", "", "", LaunchDb.MAIL_TILE);
        back.loadCubeLaunchInfo(phone.app());
        for (int face = 0; face < 4; face++) {
            assertEquals(describe(cube.getShortcutLaunchInfo(face)), describe(back.getShortcutLaunchInfo(face)));
        }
    }

    /**
     * Flattens every field into one string so a mismatch shows which field of which face differs.
     * The intent is compared through toUri(0) because Intent does not override equals.
     */
    private static String describe(CubeTileLaunchInfo i) {
        return i.mActive + " " + i.mIsShortcut + " " + i.mAppName + " " + i.mPkgName + " "
                + (i.mShortcut == null ? null : i.mShortcut.packageName + ":" + i.mShortcut.resourceName) + " "
                + (i.mShortcutIntent == null ? null : i.mShortcutIntent.toUri(0)) + " " + i.mTitle + " " + i.mFaceTitle
                + " " + i.mHasColor + " " + i.mColor + " [" + i.mIconUri + "] [" + i.mBackgroundUri + "]";
    }
}
