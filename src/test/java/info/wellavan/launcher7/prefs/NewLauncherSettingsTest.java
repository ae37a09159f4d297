package info.wellavan.launcher7.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import info.wellavan.launcher7.AccentPicker;
import info.wellavan.launcher7.FolderEditor;
import info.wellavan.launcher7.MainScreen;
import info.wellavan.launcher7.Phone;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.apppicker.AppGrid;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher settings as the user reaches them from the home screen's menu, and their effect on it. */
@RunWith(RobolectricTestRunner.class)
public class NewLauncherSettingsTest {

	@Rule
	public final Phone phone = new Phone();

	private IntentForResult mRequest;

	@Before
	public void oneTile() {
		LaunchDb.getInstance(phone.app()).insertIcon(0, 0, "Notes", 0, LaunchDb.PLAIN_TILE, "com.example.notes.Main",
				"com.example.notes", "");
	}

	@Test
	public void drawerTypeAndBackgroundChosenHereAreAppliedByTheHomeScreen() {
		MainScreen home = phone.startHome();
		NewLauncherSettings s = openSettings(home);
		clickSetting(s, R.string.appDrawer);
		choose(1); // Grid
		clickSetting(s, R.string.backgroundColor);
		choose(1); // White
		back(s);
		assertTrue(home.applicationPicker instanceof AppGrid);
		assertEquals(Color.WHITE, background(home));
	}

	@Test
	public void anAccentPickedAfterAnotherChangeIsSavedAndColoursTheTiles() {
		MainScreen home = phone.startHome();
		NewLauncherSettings s = openSettings(home);
		clickSetting(s, R.string.appDrawer);
		choose(1); // Grid
		clickSetting(s, R.string.tileColor);
		IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		AccentPicker picker = Robolectric.buildActivity(AccentPicker.class, pick.intent).setup().get();
		Phone.tapSecondAccent(picker);
		shadowOf(s).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		back(s);
		assertEquals(0xFFA200FF, ViewGlobals.myMainScreen.getTiles().get(0).getColor());
		LaunchDb.getInstance(phone.app()).closeDb(); // read back what was saved
		assertEquals(0xFFA200FF, LaunchDb.getInstance(phone.app()).getSettings1().theme);
	}

	@Test
	public void aRestoreBringsBackTheTilesAndSettingsOfTheBackup() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainScreen home = phone.startHome();
		NewLauncherSettings s = openSettings(home);
		clickSetting(s, R.string.backup);
		enter("saved");
		waitForTask();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Launcher7Backups/saved.backup").exists());
		clickSetting(s, R.string.backgroundColor);
		choose(1); // White, after the backup
		back(s);
		ViewGlobals.myMainScreen.unpin(ViewGlobals.myMainScreen.getTiles().get(0));
		assertEquals(Color.WHITE, background(home));

		s = openSettings(home);
		clickSetting(s, R.string.restore);
		choose(0);
		waitForTask();
		returnResult(s);
		assertEquals(1, ViewGlobals.myMainScreen.getTiles().size());
		assertEquals("Notes", ViewGlobals.myMainScreen.getTiles().get(0).titleText);
		assertEquals(Color.BLACK, background(home));
	}

	@Test
	public void anAppShownAgainReturnsToTheAppList() {
		ComponentName app = phone.installApp("com.example.game", "Game");
		MainScreen home = phone.startHome();
		phone.appMenu(app, 1); // hide from this list
		assertEquals(-1, indexOf(home, app));

		NewLauncherSettings s = openSettings(home);
		clickRow(s, R.id.filterlist, 0);
		back(s);
		assertTrue(indexOf(home, app) >= 0);
	}

	@Test
	public void aFolderMadeHereMakesAFolderTileAndOpensInTheFolderEditor() {
		phone.startHome();
		IntentForResult request = phone.special("folder", 900);
		FolderTileSettings tile = Robolectric.buildActivity(FolderTileSettings.class, request.intent).setup().get();
		tile.findViewById(R.id.managefolders).performClick();
		IntentForResult manage = shadowOf(tile).getNextStartedActivityForResult();
		NewLauncherSettings s = Robolectric.buildActivity(NewLauncherSettings.class, manage.intent).setup().get();
		clickRow(s, R.id.folderlist, 0); // the add row
		enter("Games");
		clickRow(s, R.id.folderlist, 1);
		Intent edit = shadowOf(s).getNextStartedActivity();
		FolderEditor editor = Robolectric.buildActivity(FolderEditor.class, edit).setup().get();
		assertEquals("Games", ((TextView) editor.findViewById(R.id.editFolderName)).getText().toString());

		s.onBackPressed();
		shadowOf(tile).receiveResult(manage.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("Games", ((Spinner) tile.findViewById(R.id.folderspinner)).getSelectedItem());
		tile.findViewById(R.id.foldertilebutton).performClick();
		FolderTile added = (FolderTile) phone.added(request, tile);
		assertEquals("Games", added.titleText);
		assertEquals(edit.getLongExtra("id", 0), added.getFolderId());
	}

	@Test
	public void theAboutPageOpensTheChangelogFromTheAssets() {
		NewLauncherSettings settings = Robolectric.buildActivity(NewLauncherSettings.class).setup().get();
		settings.findViewById(R.id.changelog).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChangeLog.class.getName(), started.getComponent().getClassName());
		ChangeLog log = Robolectric.buildActivity(ChangeLog.class, started).setup().get();
		String text = ((TextView) log.findViewById(R.id.changelog)).getText().toString();
		assertTrue(text, text.startsWith("Launcher 7 changes\n"));
	}

	/** Opens the settings through the home screen's menu, which pauses it. */
	private NewLauncherSettings openSettings(MainScreen home) {
		shadowOf(home).clickMenuItem(R.id.mysettings);
		mRequest = shadowOf(home).getNextStartedActivityForResult();
		phone.home.pause();
		return Robolectric.buildActivity(NewLauncherSettings.class, mRequest.intent).setup().get();
	}

	private void back(NewLauncherSettings s) {
		s.onBackPressed();
		returnResult(s);
	}

	/** Hands the finished settings' result to the home screen, which resumes. */
	private void returnResult(Activity s) {
		assertTrue(s.isFinishing());
		shadowOf(phone.home.get()).receiveResult(mRequest.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		phone.home.resume();
		phone.settle();
	}

	private void clickSetting(NewLauncherSettings s, int title) {
		ListView list = (ListView) s.findViewById(R.id.settingslist);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(title)) {
				clickRow(s, R.id.settingslist, i);
				return;
			}
		}
		throw new AssertionError("no row " + s.getString(title));
	}

	private void clickRow(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the backup or restore behind the progress dialog. */
	private void waitForTask() {
		Dialog progress = ShadowDialog.getLatestDialog();
		Phone.await("the end of the task", () -> !progress.isShowing());
	}

	private int background(MainScreen home) {
		return ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor();
	}

	private int indexOf(MainScreen home, ComponentName app) {
		int i = 0;
		for (AppItem item : home.applicationPicker.getFilteredApps()) {
			if (app.equals(item.componentName))
				return i;
			i++;
		}
		return -1;
	}
}
