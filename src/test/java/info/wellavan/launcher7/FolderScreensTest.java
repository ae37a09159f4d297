/*
 * Robolectric tests of folders from end to end. Each test installs fake apps, saves folders to
 * LaunchDb and starts the home screen. It then drives the folder screen, the folder popup, the
 * folder editor or the app picker, and checks what is shown, which activity starts, and what is
 * saved when the editor pauses. A folder tile opens FolderActivity when enablePopupFolder is off
 * and a popup when it is on.
 */
package info.wellavan.launcher7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {

    @Rule
    public final Phone phone = new Phone();

    /** A folder holding the given apps, each shown by its package's last part. */
    private static FolderItem folder(long id, String name, ComponentName... apps) {
        FolderItem folder = new FolderItem();
        folder.id = id;
        folder.name = name;
        for (ComponentName app : apps) {
            FolderContent c = new FolderContent();
            c.pkgName = app.getPackageName();
            c.appName = app.getClassName();
            // Drops a 12-character prefix, so "org.example.chess" and "com.example.notes" show as
            // "chess" and "notes"; every package used here has such a prefix.
            c.displayName = app.getPackageName().substring(12);
            folder.contents.add(c);
        }
        return folder;
    }

    /** Saves one folder, id 7, "Games", holding the given apps. */
    private void saveFolder(ComponentName... apps) {
        // Saves a list holding only this folder, so the editor tests can open it by id 7.
        LaunchDb.getInstance(phone.app()).saveFolders(phone.app(), List.of(folder(7, "Games", apps)));
    }

    @Test
    public void folderTileOpensItsAppsAndATapLaunchesOne() {
        ComponentName chess = phone.installApp("org.example.chess", "Chess");
        ComponentName go = phone.installApp("org.example.go", "Go");
        saveFolder(chess, go);
        MainScreen home = phone.startHome();
        Settings1 s = LaunchDb.getInstance(home).getSettings1();
        // The popup is turned off, so launching the tile must start an activity.
        s.enablePopupFolder = false;
        LaunchDb.getInstance(home).saveSettings(s);
        // The last argument, 7, ties the tile to the saved folder's id.
        ViewGlobals.myMainScreen.launch(new FolderTile(ViewGlobals.myMainScreen, 1, 0, 0, "Games", null, null, null,
                LaunchDb.FOLDER_TILE, 7));
        Intent started = shadowOf(home).getNextStartedActivity();
        // The captured intent builds the folder activity, whose grid lists both apps in saved
        // order; tapping position 1 must start Go.
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, started).setup().get();
        assertEquals("Games", ((TextView) folder.findViewById(R.id.title)).getText().toString());
        AbsListView grid = (AbsListView) folder.findViewById(R.id.grid);
        assertEquals(2, grid.getChildCount());
        assertEquals("go", ((TextView) grid.getChildAt(1)).getText().toString());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(go, shadowOf(folder).getNextStartedActivity().getComponent());
    }

    @Test
    public void theFolderPopupListsTheFoldersAppsAndStartsTheOneTapped() {
        ComponentName notes = phone.installApp("com.example.notes", "Notes");
        ComponentName maps = phone.installApp("com.example.maps", "Maps");
        LaunchDb db = LaunchDb.getInstance(phone.app());
        // Two folders are saved, so the popup must choose by id: the tile names folder 42, and
        // only its two apps and the modify-folder row may appear.
        db.saveFolders(phone.app(), List.of(folder(43, "Games", phone.installApp("com.example.chess", "Chess")),
                folder(42, "Work", notes, maps)));
        Settings1 s = db.getSettings1();
        s.enablePopupFolder = true;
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
        assertEquals(List.of("notes", "maps", phone.app().getString(R.string.modifyFolder)), titles);
        // Tapping the second row must start Maps and dismiss the popup.
        rows.getChildAt(1).performClick();
        assertEquals(maps, shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(popup.isShowing());
    }

    @Test
    public void appsCheckedInThePickerAreAddedToTheFolder() {
        ComponentName chess = phone.installApp("org.example.chess", "Chess");
        phone.installApp("org.example.go", "Go");
        phone.installApp("org.example.poker", "Poker");
        saveFolder(chess);
        phone.startHome();
        ActivityController<FolderEditor> editor = Robolectric.buildActivity(FolderEditor.class,
                new Intent(phone.app(), FolderEditor.class).putExtra("id", 7L)).setup();
        ListView rows = (ListView) editor.get().findViewById(R.id.folderApplist);
        // Row 0 of the editor list is the add row; tapping it starts the picker for a result with
        // request code 894.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(editor.get()).getNextStartedActivityForResult();
        assertEquals(894, pick.requestCode);
        ApplicationSelector picker = Robolectric.buildActivity(ApplicationSelector.class, pick.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.pickerlist);
        // Checks two picker rows; the looper idle lets the check boxes update before one is read.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.listcheckbox)).isChecked());
        picker.findViewById(R.id.multiselectbtn).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result intent is delivered to the editor as the reply to the pick, and
        // pausing the editor saves the folder.
        shadowOf(editor.get()).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        editor.pause();
        List<FolderContent> saved = LaunchDb.getInstance(phone.app()).loadFolders(phone.app()).get(0).contents;
        // Chess stays first, and the two picked apps follow, named by their app labels rather than
        // by package parts.
        assertEquals(3, saved.size());
        assertEquals("Go", saved.get(1).displayName);
        assertEquals("Poker", saved.get(2).displayName);
    }

    @Test
    public void folderRenamedAndTrimmedInTheEditorIsSavedOnPause() {
        ComponentName chess = phone.installApp("org.example.chess", "Chess");
        ComponentName go = phone.installApp("org.example.go", "Go");
        saveFolder(chess, go);
        phone.startHome();
        ActivityController<FolderEditor> editor = Robolectric.buildActivity(FolderEditor.class,
                new Intent(phone.app(), FolderEditor.class).putExtra("id", 7L)).setup();
        ((TextView) editor.get().findViewById(R.id.editFolderName)).setText("Board games");
        ListView rows = (ListView) editor.get().findViewById(R.id.folderApplist);
        // Row 1 holds the first app because row 0 is the add row; its context menu offers to
        // remove that app by name.
        assertEquals("chess", ((TextView) rows.getChildAt(1).findViewById(R.id.folderText1)).getText().toString());
        assertTrue(rows.showContextMenuForChild(rows.getChildAt(1)));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Remove chess", menu.getAdapter().getItem(0).toString());
        // Choosing the first menu entry removes chess; pausing then saves both the new name and
        // the shorter list.
        menu.performItemClick(null, 0, 0);
        editor.pause();
        FolderItem saved = LaunchDb.getInstance(phone.app()).loadFolders(phone.app()).get(0);
        assertEquals("Board games", saved.name);
        assertEquals(1, saved.contents.size());
        assertEquals("go", saved.contents.get(0).displayName);
    }

    @Test
    public void selectAllThenRemoveSelectedEmptiesTheFolderButKeepsTheAddRow() {
        saveFolder(phone.installApp("org.example.chess", "Chess"), phone.installApp("org.example.go", "Go"));
        phone.startHome();
        ActivityController<FolderEditor> editor = Robolectric.buildActivity(FolderEditor.class,
                new Intent(phone.app(), FolderEditor.class).putExtra("id", 7L)).setup();
        // Remove selected asks for confirmation; the positive button confirms it, and the idle
        // lets the list refresh.
        shadowOf(editor.get()).clickMenuItem(R.id.selectAll);
        shadowOf(editor.get()).clickMenuItem(R.id.removeSelected);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) editor.get().findViewById(R.id.folderApplist);
        // Only the add row remains, and it still opens the picker, while the saved folder holds no
        // apps.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(894, shadowOf(editor.get()).getNextStartedActivityForResult().requestCode);
        editor.pause();
        assertTrue(LaunchDb.getInstance(phone.app()).loadFolders(phone.app()).get(0).contents.isEmpty());
    }
}
