/*
 * Settings screen built on a pivot holding a list of settings rows, a list of hidden apps, a list
 * of folders and an about page. Each settings row is the id of its title string. value reads or
 * changes the field behind that row, choice gives the entries of rows picked from a list, and
 * summary combines both into the row text. A change saves everything through LaunchDb and
 * refreshes the adapters; leaving with back saves once more and returns RESULT_OK. Backups and
 * restores run in BackupTask, off the main thread, with a progress dialog.
 */
package info.wellavan.launcher7.prefs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.wellavan.launcher7.AccentPicker;
import info.wellavan.launcher7.FolderEditor;
import info.wellavan.launcher7.Launcher7App;
import info.wellavan.launcher7.LauncherActivity;
import info.wellavan.launcher7.R;
import info.wellavan.launcher7.SharedMethods;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.AppFilter;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.Settings2;
import info.wellavan.launcher7.db.StatusbarPolicy;
import info.wellavan.launcher7.db.TileExporterV2;
import info.wellavan.launcher7.db.TileImporterV2;
import info.wellavan.launcher7.views.PivotControl;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher settings: a pivot with the settings list, the hidden apps, the folders and the about page.
 */
public class NewLauncherSettings extends LauncherActivity {

	/** Progress of a backup or a restore (0..100), published from the worker thread. */
	public interface IPublishRestoreState {
		/**
		 * BackupTask passes the value through publishProgress, so the dialog is updated on the
		 * main thread.
		 */
		void publish(int percent);
	}

	/**
	 * Request code of the accent picker; onActivityResult reads a result colour only for this
	 * code.
	 */
	private static final int REQUEST_ACCENT = 333;
	/**
	 * Request code of the folder editor; its result only triggers the refresh that every result
	 * gets.
	 */
	private static final int REQUEST_FOLDER = 332;

	// the rows of the settings list, named by their titles
	private static final Integer[] ROWS = { R.string.backgroundColor, R.string.changeWallpaper, R.string.tileColor,
			R.string.displayNotifications, R.string.layoutAnimation, R.string.animSpeed, R.string.homeAnimation,
			R.string.animateWhileScrolling, R.string.statusVisibility, R.string.useWp7Statusbar,
			R.string.transparentBar, R.string.statusbarColor, R.string.statusbarShowCharge,
			R.string.appdrawerStatusbar, R.string.dropDuration, R.string.lockLayout, R.string.drawerTextBlack,
			R.string.staticBackground, R.string.alternateAlign, R.string.disableJumpchars,
			R.string.enableFolderAction, R.string.disableIcons, R.string.closeFolders, R.string.useCorrectSizeTiles,
			R.string.useSysfont, R.string.noAppDrawerTiles, R.string.hideSearch, R.string.followOrientation,
			R.string.lockOrientation, R.string.bouncyScrolling, R.string.appDrawer, R.string.columnCount,
			R.string.columnCountLandscape, R.string.widgetAccess, R.string.backup, R.string.restore };

	// rows chosen from a list: title, entries (0: the values are milliseconds), values
	private static final int[][] CHOICES = { { R.string.backgroundColor, R.array.bkEntries, R.array.bkValues },
			{ R.string.displayNotifications, R.array.notifyEntries, R.array.notifyValues },
			{ R.string.layoutAnimation, R.array.layoutAnims, R.array.layoutAnimVals },
			{ R.string.homeAnimation, R.array.homeAnimations, R.array.homeAnimationVals },
			{ R.string.statusVisibility, R.array.statuVis, R.array.statusVisValues },
			{ R.string.statusbarColor, R.array.statusbarEntries, R.array.statusbarValues },
			{ R.string.appDrawer, R.array.drawers, R.array.drawervals },
			{ R.string.dropDuration, 0, R.array.dropDurationValues } };

	private Settings2 mSettings2;
	private StatusbarPolicy mPolicy;
	/**
	 * The filter adapter wraps this same list, so removing an entry and notifying the adapter
	 * updates the view.
	 */
	private List<ComponentName> mFilters;
	/**
	 * Replaced from LaunchDb on each refresh; folder list positions are one higher than indexes
	 * here, because row 0 is the add item.
	 */
	private List<FolderItem> mFolders;
	private ArrayAdapter<Integer> mRowAdapter;
	private ArrayAdapter<ComponentName> mFilterAdapter;
	private ArrayAdapter<FolderItem> mFolderAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newsettings);
		initialize();

		LaunchDb db = LaunchDb.getInstance(this);
		mSettings2 = db.getSettings2();
		mPolicy = db.getStatusbarPolicy();
		mFilters = AppFilter.loadFilters(this);

		PivotControl pivot = (PivotControl) findViewById(R.id.newPivot);
		SharedMethods.initializeSettings(this, pivot, new ArrayList<View>());
		// A caller can open a given pivot page through the int extra page; 0 is the first.
		pivot.setActivePage(getIntent().getIntExtra("page", 0));

		ListView list = (ListView) findViewById(R.id.settingslist);
		mRowAdapter = new ArrayAdapter<Integer>(this, R.layout.settingsitem, ROWS) {
			public View getView(int position, View v, ViewGroup parent) {
				int id = getItem(position);
				// Only the tile colour row shows a swatch, filled with the current theme colour.
				return row(v, parent, getString(id), summary(id), id == R.string.tileColor ? mSettings.theme : 0);
			}
		};
		list.setAdapter(mRowAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ROWS is the adapter's array, so the position maps straight to the row id.
				click(ROWS[position]);
			}
		});

		list = (ListView) findViewById(R.id.filterlist);
		mFilterAdapter = new ArrayAdapter<ComponentName>(this, R.layout.settingsitem, mFilters) {
			public View getView(int position, View v, ViewGroup parent) {
				ComponentName cn = getItem(position);
				// A hidden app shows its label, or its class name when the activity no longer
				// resolves, above its package name.
				return row(v, parent, appName(cn), cn.getPackageName(), 0);
			}
		};
		list.setAdapter(mFilterAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// shows the app in the app list again
				mFilters.remove(position);
				// The file is rewritten at once, so the app reappears even if the screen is left
				// without back.
				AppFilter.saveFilters(NewLauncherSettings.this, mFilters);
				refresh();
			}
		});

		list = (ListView) findViewById(R.id.folderlist);
		mFolderAdapter = new ArrayAdapter<FolderItem>(this, R.layout.settingsitem, new ArrayList<FolderItem>()) {
			public View getView(int position, View v, ViewGroup parent) {
				FolderItem f = getItem(position);
				return row(v, parent, f.isAddItem ? getString(R.string.menuAddFolder) : f.name, "", 0);
			}
		};
		list.setAdapter(mFolderAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the add item that refresh always puts first.
				if (position == 0) {
					addFolder();
				} else {
					Intent i = new Intent(NewLauncherSettings.this, FolderEditor.class);
					// Folder rows are shifted by one, so position 3 opens mFolders.get(2).
					i.putExtra("id", mFolders.get(position - 1).id);
					startActivityForResult(i, REQUEST_FOLDER);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long-pressing the add item does nothing but still consumes the press.
				if (position > 0) {
					deleteFolder(mFolders.get(position - 1));
				}
				return true;
			}
		});

		String version = "";
		try {
			// Without a version, the title is the app name followed by a space.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.w("gllauncher", "No version", e);
		}
		((TextView) findViewById(R.id.launcherTitle)).setText(getString(R.string.app_name) + " " + version);
		findViewById(R.id.changelog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(NewLauncherSettings.this, ChangeLog.class));
			}
		});

		// The folder adapter starts empty, so this first refresh is what fills it.
		refresh();
	}

	@Override
	public void onBackPressed() {
		// Settings changed by any row are saved before the caller gets RESULT_OK.
		save();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == LauncherPrefs.REQUEST_PICK_WALLPAPER) {
			TestView.systemWallpaperChanged = true;
		}
		// AccentPicker saved the accent in a copy of the settings; this screen saves its own again
		if (resultCode == RESULT_OK && requestCode == REQUEST_ACCENT) {
			mSettings.theme = data.getIntExtra(AccentPicker.EXTRA_SELECTED_COLOR, mSettings.theme);
		}
		// Every result, including a cancelled one or a folder edit, refreshes the lists.
		refresh();
	}

	private void save() {
		LaunchDb db = LaunchDb.getInstance(this);
		// Called after each change as well as on back.
		db.saveSettings(mSettings);
		db.saveSettings2(mSettings2);
		db.saveStatusbarPolicy();
	}

	private void refresh() {
		mRowAdapter.notifyDataSetChanged();
		mFilterAdapter.notifyDataSetChanged();
		((TextView) findViewById(R.id.filterheader)).setText(mFilters.isEmpty() ? R.string.noFilters
				: R.string.appFilterTitle);
		// Folders are reread from LaunchDb each time and mFolders is replaced, so the click
		// handlers index the list just shown.
		mFolders = LaunchDb.getInstance(this).loadFolders(this);
		FolderItem add = new FolderItem();
		add.isAddItem = true;
		// The add item is rebuilt and placed first each time, and the click handlers rely on that
		// offset of one.
		mFolderAdapter.clear();
		mFolderAdapter.add(add);
		for (FolderItem f : mFolders) {
			mFolderAdapter.add(f);
		}
	}

	/** A row of R.layout.settingsitem: a title, a summary and, when color is not 0, a colour swatch. */
	private View row(View v, ViewGroup parent, String title, String summary, int color) {
		// A recycled row view is reused; otherwise one is inflated without attaching it to the
		// parent, as list adapters need.
		if (v == null) {
			v = getLayoutInflater().inflate(R.layout.settingsitem, parent, false);
		}
		((TextView) v.findViewById(R.id.listTitle)).setText(title);
		((TextView) v.findViewById(R.id.listSummary)).setText(summary);
		View swatch = v.findViewById(R.id.colorview);
		swatch.setBackgroundColor(color);
		// A colour of 0 hides the swatch, so a fully transparent accent shows none.
		swatch.setVisibility(color != 0 ? View.VISIBLE : View.GONE);
		return v;
	}

	private String appName(ComponentName cn) {
		try {
			return getPackageManager().getActivityInfo(cn, 0).loadLabel(getPackageManager()).toString();
		} catch (Exception e) {
			// A component that no longer resolves, or any other lookup failure, shows its class
			// name instead.
			return cn.getClassName();
		}
	}

	/** The value of a settings row as stored; when v is not null the row is set to v first (on/off rows: toggled). */
	private String value(int id, String v) {
		Settings1 s = mSettings;
		// Every id in ROWS has a case below; any other id gives null.
		switch (id) {
		case R.string.backgroundColor: if (v != null) s.background = v; return s.background;
		case R.string.displayNotifications: if (v != null) s.showNotifys = v; return s.showNotifys;
		case R.string.layoutAnimation: if (v != null) s.animation = v; return s.animation;
		// Boolean rows chosen from a list keep the choice as a flag and give it back as the
		// matching value string, so the dialog can find the checked entry.
		case R.string.homeAnimation: if (v != null) s.animateHomeKey = "on".equals(v); return s.animateHomeKey ? "on" : "off";
		// The sense is inverted here: the value off means statusBarHidden is true.
		case R.string.statusVisibility: if (v != null) s.statusBarHidden = "off".equals(v); return s.statusBarHidden ? "off" : "on";
		case R.string.statusbarColor: if (v != null) s.blackIcons = "black".equals(v); return s.blackIcons ? "black" : "white";
		// Numeric rows parse their new value, so the value strings of their list must be integers
		// (a long for the drop duration).
		case R.string.appDrawer: if (v != null) s.drawerType = Integer.parseInt(v); return "" + s.drawerType;
		case R.string.animSpeed: if (v != null) s.animationSpeed = Integer.parseInt(v); return "" + s.animationSpeed;
		case R.string.columnCount: if (v != null) s.drawerColumnCount = Integer.parseInt(v); return "" + s.drawerColumnCount;
		case R.string.columnCountLandscape: if (v != null) s.drawerColumnCountLscape = Integer.parseInt(v); return "" + s.drawerColumnCountLscape;
		case R.string.dropDuration: if (v != null) mPolicy.timeout = Long.parseLong(v); return "" + mPolicy.timeout;
		case R.string.widgetAccess: if (v != null) mSettings2.mWidgetAccess = Integer.parseInt(v); return "" + mSettings2.mWidgetAccess;
		// Read-only rows ignore v; the tile colour shows as eight hex digits, so 0xFF1BA1E2 gives
		// #FF1BA1E2.
		case R.string.tileColor: return String.format("#%08X", s.theme);
		case R.string.changeWallpaper: return getString(R.string.changeWallpaperSummary);
		case R.string.backup: return getString(R.string.backupSummary);
		case R.string.restore: return getString(R.string.restoreSummary);
		// x ^= v != null flips the flag only when v is given and returns the flag after the
		// change; with v null a true flag stays true and shows yes.
		case R.string.animateWhileScrolling: return onOff(s.animateScroll ^= v != null);
		case R.string.useWp7Statusbar: return onOff(s.wp7Statusbar ^= v != null);
		case R.string.transparentBar: return onOff(s.transparentBar ^= v != null);
		case R.string.statusbarShowCharge: return onOff(s.wp7ShowCharge ^= v != null);
		case R.string.appdrawerStatusbar: return onOff(s.appdrawerStatusbar ^= v != null);
		case R.string.lockLayout: return onOff(s.lockLayout ^= v != null);
		case R.string.drawerTextBlack: return onOff(s.blackDrawerText ^= v != null);
		case R.string.staticBackground: return onOff(s.staticBackground ^= v != null);
		case R.string.alternateAlign: return onOff(s.wp7Marginal ^= v != null);
		case R.string.disableJumpchars: return onOff(s.disableJumpchars ^= v != null);
		case R.string.enableFolderAction: return onOff(s.enablePopupFolder ^= v != null);
		case R.string.disableIcons: return onOff(s.disableIcons ^= v != null);
		case R.string.closeFolders: return onOff(s.closeFolders ^= v != null);
		case R.string.useCorrectSizeTiles: return onOff(s.useSmallerTiles ^= v != null);
		case R.string.useSysfont: return onOff(s.useSystemFont ^= v != null);
		case R.string.noAppDrawerTiles: return onOff(s.noAppDrawerTiles ^= v != null);
		case R.string.hideSearch: return onOff(s.hideSearch ^= v != null);
		case R.string.followOrientation: return onOff(s.allowOrientation ^= v != null);
		case R.string.lockOrientation: return onOff(s.rotation ^= v != null);
		case R.string.bouncyScrolling: return onOff(s.overscroll ^= v != null);
		}
		return null;
	}

	private String onOff(boolean b) {
		return getString(b ? R.string.yes : R.string.no);
	}

	/** The entries and values of a row chosen from a list, null for the other rows. */
	private String[][] choice(int id) {
		// Widget access has fixed entries whose values are 0, 1, 2 and 4, skipping 3; these are
		// the numbers stored in mWidgetAccess.
		if (id == R.string.widgetAccess) {
			return new String[][] { { getString(R.string.waNoneItem), getString(R.string.waMenuItem),
					getString(R.string.waButtonItem), getString(R.string.waSwipeItem) }, { "0", "1", "2", "4" } };
		}
		for (int[] c : CHOICES) {
			if (c[0] == id) {
				String[] values = getResources().getStringArray(c[2]);
				String[] entries = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					// With an entry array of 0, each value is labelled in whole seconds, so 3000
					// becomes "3 s" and 1500 becomes "1 s" by integer division.
					entries[i] = c[1] != 0 ? getResources().getStringArray(c[1])[i] : Long.parseLong(values[i]) / 1000 + " s";
				}
				return new String[][] { entries, values };
			}
		}
		return null;
	}

	private String summary(int id) {
		String v = value(id, null);
		String[][] c = choice(id);
		// A stored value not among the list values, or a row that is not a list, shows the stored
		// value itself; for example, widget access value "1" shows the second entry.
		int i = c == null ? -1 : Arrays.asList(c[1]).indexOf(v);
		return i >= 0 ? c[0][i] : v;
	}

	private void changed() {
		// Each change is saved at once, and the rows are redrawn with the new summaries.
		save();
		refresh();
	}

	private void click(final int id) {
		// Rows that open another screen or a dialog return early; the rest are either list rows or
		// on/off toggles.
		switch (id) {
		case R.string.changeWallpaper:
			startActivityForResult(new Intent(Intent.ACTION_SET_WALLPAPER), LauncherPrefs.REQUEST_PICK_WALLPAPER);
			return;
		case R.string.tileColor:
			Intent i = new Intent(this, AccentPicker.class);
			i.putExtra(AccentPicker.EXTRA_CHANGE_GLOBAL, true);
			startActivityForResult(i, REQUEST_ACCENT);
			return;
		// Free numeric rows get a number field instead of a list.
		case R.string.animSpeed:
		case R.string.columnCount:
		case R.string.columnCountLandscape:
			askNumber(id);
			return;
		case R.string.backup:
			askBackupName();
			return;
		case R.string.restore:
			chooseBackup();
			return;
		}
		final String[][] c = choice(id);
		if (c != null) {
			// The index of the current value preselects the entry; -1, when the value is not in
			// the list, leaves none checked.
			new AlertDialog.Builder(this).setTitle(id)
					.setSingleChoiceItems(c[0], Arrays.asList(c[1]).indexOf(value(id, null)), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							// The chosen value is stored as text; numeric rows parse it inside
							// value.
							value(id, c[1][which]);
							changed();
							d.dismiss();
						}
					}).show();
			return;
		}
		// Any non-null argument toggles the flag, so the text passed does not matter.
		value(id, ""); // an on/off row
		changed();
		// The smaller-tiles toggle also shows a notice after saving.
		if (id == R.string.useCorrectSizeTiles) {
			new AlertDialog.Builder(this).setTitle(R.string.notifyTileSizeDlgTitle).setMessage(R.string.notifyTileSize)
					.setPositiveButton(R.string.buttonOk, null).show();
		}
	}

	private void askNumber(final int id) {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The field starts with the current number.
		input.setText(value(id, null));
		new AlertDialog.Builder(this).setTitle(id).setView(input)
				.setMessage(id == R.string.animSpeed ? R.string.enterValue
						: id == R.string.columnCount ? R.string.enterColumnsMsg : R.string.enterColumnsMsg2)
				.setNegativeButton(R.string.buttonCancel, null)
				.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						String text = input.getText().toString();
						try {
							// Zero, negative and non-numeric input is dropped without changing the
							// setting; a number beyond int range throws and is only logged.
							if (Integer.parseInt(text) > 0) {
								value(id, text);
								changed();
							}
						} catch (NumberFormatException e) {
							Log.w("gllauncher", "Not a number: " + text);
						}
					}
				}).show();
	}

	private void askBackupName() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.backupDialogTitle).setMessage(R.string.backupDialogMessage)
				.setView(input).setNegativeButton(R.string.buttonCancel, null)
				.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						String name = input.getText().toString().trim();
						// A blank name only shows a toast, and the dialog closes anyway.
						if (name.length() == 0) {
							Toast.makeText(NewLauncherSettings.this, R.string.pickFile, Toast.LENGTH_SHORT).show();
						} else {
							// The task is created on the main thread, which AsyncTask and the
							// progress dialog it shows need.
							new BackupTask(false).execute(name);
						}
					}
				}).show();
	}

	private void chooseBackup() {
		// Backups are .backup files in Launcher7Backups on external storage; list gives null when
		// that folder is missing or unreadable, and that null becomes an empty choice list.
		String[] found = new File(Environment.getExternalStorageDirectory(), "Launcher7Backups").list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".backup");
			}
		});
		final String[] names = found != null ? found : new String[0];
		// The sorted array is what the dialog shows, so which indexes the same name that was
		// tapped.
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			// Every name ends in .backup because of the filter, so home.backup becomes home.
			names[i] = names[i].substring(0, names[i].lastIndexOf(".backup"));
		}
		new AlertDialog.Builder(this).setTitle(R.string.restoreDialogTitle)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						new BackupTask(true).execute(names[which]);
					}
				}).setNegativeButton(R.string.buttonCancel, null).show();
	}

	private void addFolder() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.menuAddFolder).setView(input)
				.setNegativeButton(R.string.buttonCancel, null)
				.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						FolderItem f = new FolderItem();
						// The creation time in milliseconds serves as the folder id; the name may
						// be empty.
						f.id = System.currentTimeMillis();
						f.name = input.getText().toString();
						mFolders.add(f);
						LaunchDb.getInstance(NewLauncherSettings.this).saveFolders(NewLauncherSettings.this, mFolders);
						refresh();
					}
				}).show();
	}

	private void deleteFolder(final FolderItem folder) {
		new AlertDialog.Builder(this).setTitle(folder.name).setNegativeButton(R.string.buttonCancel, null)
				.setPositiveButton(R.string.deleteItem, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// The whole folder list is written back, and refresh then reloads it.
						mFolders.remove(folder);
						LaunchDb.getInstance(NewLauncherSettings.this).saveFolders(NewLauncherSettings.this, mFolders);
						refresh();
					}
				}).show();
	}

	/** Writes (restore false) or reads back (restore true) the named backup, showing its progress. */
	private class BackupTask extends AsyncTask<String, Integer, Boolean> implements IPublishRestoreState {
		private final boolean mRestore;
		private final ProgressDialog mDialog;

		BackupTask(boolean restore) {
			mRestore = restore;
			mDialog = new ProgressDialog(NewLauncherSettings.this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setMessage(getString(restore ? R.string.restoreInProgress : R.string.backupInProgress));
			mDialog.setCancelable(false);
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			mDialog.show();
		}

		public void publish(int percent) {
			// Hands the percentage from the worker thread to onProgressUpdate on the main thread.
			publishProgress(percent);
		}

		@Override
		protected Boolean doInBackground(String... name) {
			// Runs off the main thread; the task itself is passed as the progress sink, and the
			// importer's or exporter's result becomes done.
			if (mRestore) {
				return TileImporterV2.importTiles(NewLauncherSettings.this, name[0], this);
			}
			return TileExporterV2.export(NewLauncherSettings.this, name[0], this);
		}

		@Override
		protected void onProgressUpdate(Integer... percent) {
			mDialog.setProgress(percent[0]);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			mDialog.dismiss();
			// A failed restore, or any backup, leaves the screen open; only a successful restore
			// closes it with RESULT_OK.
			if (mRestore && done) {
				// LaunchDb forgot its caches when the importer closed it: the model reloads the tiles, MainScreen the settings
				((Launcher7App) getApplication()).resetModel();
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
