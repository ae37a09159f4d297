package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import info.wellavan.launcher7.db.FolderContent;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderPopupTest {
    @Rule
    public final Phone phone = new Phone();

    private FolderContent app(String pkg, String name) {
        ComponentName cn = phone.installApp(pkg, name);
        FolderContent c = new FolderContent();
        c.pkgName = cn.getPackageName();
        c.appName = cn.getClassName();
        c.displayName = name;
        return c;
    }

    @Test
    public void theFolderPopupListsTheFoldersAppsAndStartsTheOneTapped() {
        FolderItem work = new FolderItem();
        work.id = 42;
        work.name = "Work";
        work.contents.add(app("com.example.notes", "Notes"));
        work.contents.add(app("com.example.maps", "Maps"));
        FolderItem games = new FolderItem();
        games.id = 43;
        games.name = "Games";
        games.contents.add(app("com.example.chess", "Chess"));
        LaunchDb db = LaunchDb.getInstance(phone.app());
        db.saveFolders(phone.app(), List.of(games, work));
        Settings1 s = db.getSettings1();
        s.enablePopupFolder = true;
        s.tutorialExecuted = true;
        db.saveSettings(s);
        MainScreen home = phone.startHome();
        ViewGlobals.myMainScreen.launch(new FolderTile(ViewGlobals.myMainScreen, 9, 0, 1, "Work", null, null, null,
                LaunchDb.FOLDER_TILE, 42));

        PopupWindow popup = shadowOf(phone.app()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(List.of("Notes", "Maps", phone.app().getString(R.string.modifyFolder)), titles);
        rows.getChildAt(1).performClick();
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"),
                shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(popup.isShowing());
    }
}
