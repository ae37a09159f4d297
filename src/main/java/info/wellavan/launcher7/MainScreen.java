/*
 * Runs the launcher's home activity. It builds the tile screen, the swipeable app picker, the
 * status bar and an ad banner from stored settings, then starts the application model's loader,
 * whose callbacks bind tiles and app lists back into the shared ViewGlobals tile screen. New
 * tiles, widgets, folders, mail, web, contact and picture-hub tiles are added through chains of
 * startActivityForResult calls that onActivityResult routes, sometimes through an
 * orientation-confirm screen first. A result that arrives before the tile screen reports
 * systemReady is parked in mScheduledInsertTask and run once binding finishes. Lifecycle methods
 * stop and restart pollers, the orientation listener and animations, and the newIntentCalled and
 * ViewGlobals.internalMovement flags decide whether a return home is animated.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.apppicker.AllAppsView;
import info.wellavan.launcher7.apppicker.AppGrid;
import info.wellavan.launcher7.apppicker.CachedApp;
import info.wellavan.launcher7.apppicker.Model;
import info.wellavan.launcher7.apppicker.Utilities;
import info.wellavan.launcher7.db.AppFilter;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.IAdProvider;
import info.wellavan.launcher7.db.IAppSearchProvider;
import info.wellavan.launcher7.db.IStatusbarViewProvider;
import info.wellavan.launcher7.db.IUpdateAppPickerSettings;
import info.wellavan.launcher7.db.IndexListItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.ParcelableIndexList;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.Settings2;
import info.wellavan.launcher7.db.StatusbarPolicy;
import info.wellavan.launcher7.mail.INotifyMailCount;
import info.wellavan.launcher7.mail.MailServiceClient;
import info.wellavan.launcher7.prefs.ContactTileSettings;
import info.wellavan.launcher7.prefs.FolderTileSettings;
import info.wellavan.launcher7.prefs.MailTileSettings;
import info.wellavan.launcher7.prefs.NewLauncherSettings;
import info.wellavan.launcher7.prefs.PichubSettings;
import info.wellavan.launcher7.prefs.TileOptionsNew;
import info.wellavan.launcher7.prefs.WebtileSettings;
import info.wellavan.launcher7.prefs.WidgetOptions;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.ContactTile;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.tiles.IWebLoad;
import info.wellavan.launcher7.tiles.MailTile;
import info.wellavan.launcher7.tiles.PictureHub;
import info.wellavan.launcher7.views.ArrowView;
import info.wellavan.launcher7.views.IViewSwitcher;
import info.wellavan.launcher7.views.ViewGlobals;
import info.wellavan.launcher7.views.Wp7AppPickerView;
import info.wellavan.launcher7.widgets.L7AppWidgetHost;
import info.wellavan.launcher7.widgets.L7AppWidgetHostView;
import info.wellavan.launcher7.widgets.WidgetHostHolder;
import info.wellavan.launcher7.widgets.WidgetScreen;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.londatiga.android.ActionItem;
import net.londatiga.android.ButtonActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionT;

/**
 * Activity that serves as the model's callback target, the mail-count listener and the provider of
 * the status bar, app picker, ad and app-search hooks. Much of the UI state it works with sits in
 * static ViewGlobals and WidgetHostHolder fields, and onCreate reassigns several of them on every
 * creation.
 */
public class MainScreen extends FragmentActivity implements
		Model.Callbacks, INotifyMailCount, IUpdateAppPickerSettings, IStatusbarViewProvider, IAdProvider, IAppSearchProvider {
	
	/**
	 * Single slot for one tile insertion that must wait until the tile screen is ready.
	 * finishBindingItems or finishTurboBinding runs it and then sets it back to null. A second
	 * deferral made before that point replaces the first.
	 */
	IInsertTask mScheduledInsertTask=null;

	/**
	 * Set when noTilesInDatabase launches the tile wizard, so that repeated empty-database
	 * callbacks do not start a second wizard. finishInitialConfig clears it when the wizard
	 * returns RESULT_OK.
	 */
	private boolean mInitialConfigRunning = false;

	private static final String TAG = "gllauncher";
	/**
	 * Host id handed to L7AppWidgetHost. The platform keys allocated widget ids by host id, so a
	 * fixed value lets widgets allocated in earlier runs stay attached to this host.
	 */
	private static final int APPWIDGET_HOST_ID = 1026;
	private static final int CONTACT_LOADER_ID = 1;

	public static boolean usingBattery;

	private Launcher7App app;

	/**
	 * Configuration orientation that launchMySettings records just before it opens the settings
	 * screen, so that switchAppPicker can compare it with the orientation after the return.
	 */
	private int mOldOrientation;

	/**
	 * Set by setLoadOnResume when the model reports app changes while the activity is paused.
	 * onResume restarts the loader and clears the flag, but only once the tile screen is
	 * systemReady; until then the flag stays set for a later resume.
	 */
	private boolean mOnResumeNeedsLoad;

	private IViewSwitcher viewSwitcher;
	public AllAppsView applicationPicker;
	public
	StatusBarView statusBarView;
	private OrientationEventListener orientationListener;

	/**
	 * Copied from the stored settings in onCreate. finishBindingItems sets it to true before it
	 * posts tutorialTask, so the tutorial is posted at most once per activity instance. The
	 * persistent flag is saved only when the tutorial popup is dismissed.
	 */
	boolean mTutorialExecuted = false;

	/**
	 * True when the last onNewIntent was a Home press rather than a bring-to-front. onResume reads
	 * it to skip the return animation and then resets it to false.
	 */
	private boolean newIntentCalled = false;

	/**
	 * Time in milliseconds that each tile's bind call took, keyed by tile id and filled by
	 * bindTile.
	 */
	private HashMap<Integer, Long> delays = new HashMap<Integer, Long>();
	/**
	 * Tiles collected during a non-turbo load. beginTileBinding creates the list, bindTile fills
	 * it, tileFirstPassDone hands it to the tile screen, and finishBindingItems drops the
	 * reference.
	 */
	private ArrayList<BaseTile> tempTiles;

	/**
	 * Posted to the tile screen's message queue by finishBindingItems, so runTutorial starts only
	 * after the current binding callback has returned.
	 */
	private Runnable tutorialTask = new Runnable() {
		public void run() {
			runTutorial();
		}
	};

	/**
	 * The setup order matters. Settings are read before orientation and theme are applied,
	 * requestWindowFeature comes before setContentView, and the view lookups, picker creation and
	 * ViewGlobals wiring all happen before startLoader, whose callbacks bind straight into those
	 * views. Any exception is logged and swallowed, which leaves the activity only partly set up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("gllauncher", "onCreate(" + savedInstanceState + ")");
		try {

			app = ((Launcher7App) this.getApplication());
			app.setLauncher(this);

			// Cleared because a previous instance may have left its app view in this static field.
			ViewGlobals.currentAppView = null;

			// Density is cached globally for dp-to-pixel conversions. For example, runTutorial
			// turns 48dp into 96 pixels at density 2.0.
			ViewGlobals.DENSITY = getResources().getDisplayMetrics().density;

			int resID = info.melnoren.launcher3.R.layout.main;

			Settings1 settings = LaunchDb.getInstance(this).getSettings1();
			// Kept in a field because onPrepareOptionsMenu and processNewSettings read it later.
			mSettings2 = LaunchDb.getInstance(this).getSettings2();

			Log.w("gllauncher","BEFORE SWITCH ORIENTATION");
			// Either unlocks rotation, or forces portrait and may start the listener that rotates
			// tiles inside the portrait window.
			switchOrientation(settings);
			Log.w("gllauncher","AFTER SWITCH ORIENTATION");
			
			WPTheme.setThemeColor(settings.theme);
			
			// Chooses the light or dark theme from the background colour before the layout is
			// inflated below.
			initializeDarkness(settings);

			mTutorialExecuted = settings.tutorialExecuted;
			
			ViewGlobals.mUseRoboto = !settings.useSystemFont;
			// Empties the static widget view cache before a new widget host is created for this
			// instance.
			L7AppWidgetHostView.clearViewCache();

			WidgetHostHolder.mWidgetHost = new L7AppWidgetHost(this,
					APPWIDGET_HOST_ID);
			WidgetHostHolder.mWidgetManager = AppWidgetManager.getInstance(this);

			// Starting the listener lets the host receive widget updates. An OutOfMemoryError here
			// is caught, so startup goes on with a garbage collection request and a warning.
			try {
				WidgetHostHolder.mWidgetHost.startListening();
			} catch (OutOfMemoryError oom) {
				System.gc();
				Log.w("gllauncher", "OOM while starting widget host.");
			}

			// Window features must be requested before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(resID);

			ViewGlobals.myMainScreen = (TestView) findViewById(R.id.testview);

			WidgetHostHolder.fakeHostForAppWidget = (AbsoluteLayout) findViewById(R.id.mainrelative);

			viewSwitcher = (IViewSwitcher) findViewById(R.id.swipeView);
			
			statusBarView = (StatusBarView)findViewById(info.melnoren.launcher3.R.id.wp7Statusbar);

			// The tile screen becomes the switcher's first page, so the picker added next sits at
			// child index 1. switchAppPicker's removeViewAt(1) relies on that position.
			viewSwitcher.setTileView(ViewGlobals.myMainScreen);

			// the ad view is added to the layout in code
			initAdView();

			// drawerType 0 adds the list-style Wp7AppPickerView directly. drawerType 1 inflates
			// the app_2d layout, adds that wrapper to the switcher and keeps its AppGrid as the
			// picker. Any other value leaves applicationPicker null.
			if (settings.drawerType==0) {
				Wp7AppPickerView wpapp = new Wp7AppPickerView(this);
				viewSwitcher.addView(wpapp);
				wpapp.setMainScreen(ViewGlobals.myMainScreen);
				wpapp.setLauncher(this);
				applicationPicker = wpapp;
			} else if (settings.drawerType==1) {
				View ad = getLayoutInflater().inflate(R.layout.app_2d, null,false);
				viewSwitcher.addView(ad);
				AppGrid ag = (AppGrid)ad.findViewById(info.melnoren.launcher3.R.id.all_apps_view);
				ag.setLauncher(this);
				ag.zoom(1.0f, false);
				applicationPicker = ag;
			}

			applicationPicker.requestNewAd();
			
			ViewGlobals.myMainScreen.determineAppPickerBackground(settings);
			
			ViewGlobals.myMainScreen.setViewSwitcher(viewSwitcher);

			// Started last, after myMainScreen and applicationPicker exist, because the model's
			// binding callbacks write into both of them.
			app.getModel().startLoader(app,true);

			Log.d("gllauncher","CURRENT CONFIG SAYS: "+getResources().getConfiguration().orientation+" "
			+Configuration.ORIENTATION_LANDSCAPE+" "+Configuration.ORIENTATION_PORTRAIT);

			// The arrow view is optional in the layout, so a missing view is skipped.
			ArrowView av = (ArrowView)findViewById(info.melnoren.launcher3.R.id.arrow);
			if (av!=null) {
				av.updateSettings(settings);
			}
			updateWP7Statusbar(settings);
			viewSwitcher.updateSettings(settings,mSettings2);
		} catch (Exception ex) {
			Log.e("gllauncher", "error at startup", ex);
		}
	}

	/**
	 * Builds a TLS context with the default key and trust managers and a new SecureRandom, then
	 * installs its socket factory as the default for HttpsURLConnection instances created
	 * afterwards in this process. Failures are only printed.
	 */
	private void trustEveryone() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// null trust managers keep the platform's certificate checks
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context
					.getSocketFactory());
		} catch (Exception e) { // should never happen
			e.printStackTrace();
		}
	}

	/**
	 * Central dispatcher for the startActivityForResult calls in this class. REQUEST_SETTINGS is
	 * checked before the result code, so the filter and settings are reloaded whether the settings
	 * screen returned OK or was cancelled. Other codes act only on RESULT_OK, and three of them
	 * also clean up on RESULT_CANCELED.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == ViewGlobals.REQUEST_SETTINGS) {
			// NOTE THIS IS NOT IN SWITCH!!!
			applicationPicker.rebuildFilter(true);
			processNewSettings();
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case AppPicker.PICK_APP_REQUEST:
				ViewGlobals.myMainScreen.onPickAppRequest(resultCode, data);
				break;
			case AppPicker.TILE_OPTS_REQUEST:
				continueWithPickAppRequest(data);
				break;
			case ViewGlobals.REQUEST_PICK_APPWIDGET:
				// Marks the coming resume as part of the launcher's own flow, so onResume restores
				// tiles without the return animation and runs the end-of-animation work at once.
				ViewGlobals.internalMovement = true;
				addWidget(data);
				break;
			case ViewGlobals.REQUEST_CREATE_APPWIDGET:
				ViewGlobals.internalMovement = true;
				finishWidgetAdd(data);
				break;
			case ViewGlobals.REQUEST_GET_WIDGETCONF:
				ViewGlobals.internalMovement = true;
				createWidgetTile(data);
				break;
			case ViewGlobals.REQUEST_APP_INDEX:
				if (data!=null && data.getExtras()!=null) {
					// The index activity returns the chosen letter under "selectedChar"; a result
					// with no extras is ignored.
					scrollAppList(data.getExtras().getString("selectedChar"));
				}
				break;
			case ViewGlobals.REQUEST_EDIT_TILE:
				finishTileEditing(data);
				break;
			case ViewGlobals.REQUEST_WEBTILE_SETTINGS:
				finishWebtileCreate(data);
				break;
			case ViewGlobals.REQUEST_WEBTILE_EDIT:
			// The edit screen and the orientation picker both end in the same handler, which
			// treats a non-zero "id" as an edit.
			case ViewGlobals.REQUEST_CONFIRM_WEBTILE_ORIENTATION:
				finishWebTileCreateAfterOrientation(data);
				break;
			case ViewGlobals.REQUEST_MAILTILE_SETTINGS:
				finishMailtileCreate(data);
				break;
			case ViewGlobals.REQUEST_MAILTILE_EDIT:
			case ViewGlobals.REQUEST_CONFIRM_MAILTILE_ORIENTATION:
				finishMailTileCreateAfterOrientation(data);
				break;
			case ViewGlobals.REQUEST_EDIT_FOLDER:
				// The folder editor refreshes the open folder popup and drops the global
				// reference; the cancelled branch below does the same.
				if (ViewGlobals.mActiveFolderPopup != null) {
					((QuickAction) ViewGlobals.mActiveFolderPopup)
							.updateContents();
				}
				ViewGlobals.mActiveFolderPopup = null;
				break;
			case ViewGlobals.REQUEST_CREATE_FOLDER_TILE:
				finishFoldertileCreate(data);
				break;
			case ViewGlobals.REQUEST_FOLDERTILE_EDIT:
			case ViewGlobals.REQUEST_CONFIRM_FOLDERTILE_ORIENTATION:
				finishFolderTileCreateAfterOrientation(data);
				break;
			case ViewGlobals.REQUEST_START_FOLDER:
				launchFolderItem(data);
				break;
			case ViewGlobals.REQUEST_CONTACTTILE_SETTINGS:
				finishContactTileCreate(data);
				break;
			case ViewGlobals.REQUEST_CONTACTTILE_EDIT:
			case ViewGlobals.REQUEST_CONFIRM_CONTACTTILE_ORIENTATION:
				finishContactTileCreateAfterOrientation(data);
				break;
			case ViewGlobals.REQUEST_CONFIRM_ORIENTATION:
				continueWithPickAppRequestAfterOrientationConfirm(data);
				break;
			case ViewGlobals.REQUEST_CONFIRM_WIDGET_ORIENTATION:
				ViewGlobals.internalMovement = true;
				createWidgetTileAfterOrientationConfirm(data);
				break;
			case ViewGlobals.REQUEST_PICHUB_SETTINGS:
				finishPichubCreate(data);
				break;
			case ViewGlobals.REQUEST_CONFIRM_PICHUB_ORIENTATION:
				finishPichubTileCreateAfterOrientation(data);
				break;
			case ViewGlobals.REQUEST_START_INITIAL_CONFIG:
				finishInitialConfig();
				break;
				
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case ViewGlobals.REQUEST_EDIT_TILE:
				// Cancel clicked by user while editing a tile..
				// UNDO THE SELECT!!
				if (ViewGlobals.myMainScreen != null) {
					// Cancelling a tile edit undoes the long-press selection, passing the current
					// tile count to endSelectionMode.
					ViewGlobals.myMainScreen.endSelectionMode(ViewGlobals.myMainScreen
							.getTiles().size());
				}
				break;
			case ViewGlobals.REQUEST_CREATE_APPWIDGET:
			case ViewGlobals.REQUEST_GET_WIDGETCONF:
				ViewGlobals.internalMovement = true;
				// Releases the widget id allocated in pickWidget so it does not stay bound to the
				// host; -1 means the result carried no id.
				if (data != null && data.getExtras() != null) {
					int widgetId = data.getExtras().getInt("appWidgetId", -1);
					if (widgetId != -1)
						WidgetHostHolder.mWidgetHost.deleteAppWidgetId(widgetId);
				}
				break;
			case ViewGlobals.REQUEST_EDIT_FOLDER:
				if (ViewGlobals.mActiveFolderPopup != null) {
					((QuickAction) ViewGlobals.mActiveFolderPopup)
							.updateContents();
				}
				ViewGlobals.mActiveFolderPopup = null;
				break;
			}
		}

	}

	/**
	 * Resets the model after the tile wizard has written its tiles, then clears the guard so a
	 * later empty database can start the wizard again.
	 */
	private void finishInitialConfig() {
		Launcher7App launcher = (Launcher7App)
		this.getApplication();
		launcher.mModel.reset();
		mInitialConfigRunning = false;
	}

	/**
	 * Starts the component the folder activity returned under "component" as a launcher-style main
	 * activity in a new task. Null data or a missing component does nothing, and launch failures
	 * are only logged.
	 */
	private void launchFolderItem(Intent data) {
		if (data != null) {
			ComponentName comp = (ComponentName) data.getExtras().get(
					"component");
			if (comp != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(comp);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);
				} catch (Exception e) {
					Log.e("gllauncher", "Failed to launch folder item", e);
				}
			}
		}
	}

	/**
	 * Replaces an edited tile in place. The old instance with the returned "id" is removed and
	 * recycled, then a fresh tile is built from its database row, bound and added. The loop breaks
	 * right after the remove, so the for-each iterator is never advanced over the changed list. If
	 * the row no longer exists, the tile simply disappears from the screen.
	 */
	private void finishTileEditing(Intent data) {
		if (data.getExtras() != null && ViewGlobals.myMainScreen != null) {
			int id = data.getExtras().getInt("id");
			for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
				if (t.getId() == id) {
					ViewGlobals.myMainScreen.getTiles().remove(t);
					t.recycle();
					break;
				}
			}
			Cursor c = LaunchDb.getInstance(this).getTileCursorForTile(id);
			if (c != null) {

				if (c.moveToFirst()) {
					Log.i("gllauncher", "*************** NEW TILE LOADING START ****");
					BaseTile newTile = LaunchDb.getInstance(this)
							.createTileFromDbCursor(c);
					newTile.bind(ViewGlobals.myMainScreen);
					ViewGlobals.myMainScreen.getTiles().add(newTile);
					Log.i("gllauncher", "*************** NEW TILE LOADING END ****");
				}
				c.close();
			}
		}
	}

	/**
	 * Shows the orientation picker only when rotation is allowed and the extras carry no "id" (the
	 * -1 default), that is, for a new picture hub. Edits skip the picker.
	 */
	private void finishPichubCreate(Intent data) {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.allowOrientation && data.getExtras().getInt("id",-1)<0) {
			Log.w("gllauncher","DEBUG: "+data.getExtras());
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(data.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_PICHUB_ORIENTATION);
			startActivityForResult(i, ViewGlobals.REQUEST_CONFIRM_PICHUB_ORIENTATION);
		} else
			finishPichubTileCreateAfterOrientation(data);
	}
	
	/**
	 * Inserts or reloads a picture-hub tile. A non-zero "id" removes and recycles the current
	 * tile, rebuilds it from the database, applies the returned settings through updatePichub and
	 * binds it. An id of 0 creates a new hub at the next free grid location.
	 */
	private void finishPichubTileCreateAfterOrientation(
			final Intent data) {
			
		final IInsertTask task = new IInsertTask() {
			// Set only on the deferred path. The inserted tile is then forced fully opaque with
			// setBaseAlpha(255).
			boolean mMakeVisible=false;
			public void makeVisible() {mMakeVisible=true;}
			public void insertIcon() {
		
		if (ViewGlobals.myMainScreen != null) {
			int id = data.getExtras().getInt("id",0);
			if (id!=0) {
				for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
					if (t.getId() == id) {
						ViewGlobals.myMainScreen.getTiles().remove(t);
						t.recycle();
						break;
					}
				}
				Cursor c = LaunchDb.getInstance(MainScreen.this)
						.getTileCursorForTile(id);
				if (c != null) {

					if (c.moveToFirst()) {
						PictureHub newTile = (PictureHub) LaunchDb.getInstance(
								MainScreen.this).createTileFromDbCursor(c);
						LaunchDb.getInstance(MainScreen.this).updatePichub(MainScreen.this,ViewGlobals.myMainScreen,newTile,data);
						newTile.bind(ViewGlobals.myMainScreen);
						if (mMakeVisible)
							newTile.setBaseAlpha(255);
					} else {
						Log.e(TAG, "wtf - no tile?");
					}
					c.close();
				} else {
					Log.e(TAG, "wtf2 - no tile??");
				}
				
			} else {
				Point pos = ViewGlobals.myMainScreen.calcNextFreeLoc();
				BaseTile t = LaunchDb.getInstance(MainScreen.this).createNewPichub(MainScreen.this,
						ViewGlobals.myMainScreen, pos, data);
				t.bind(ViewGlobals.myMainScreen);
				if (mMakeVisible)
					t.setBaseAlpha(255);
			}
		}

			}};
			
			// When the screen is not ready, the task is parked for finishBindingItems. Otherwise
			// the insertion is posted to run 75ms later on the tile screen's queue, whereas the
			// other tile handlers run it at once.
			if (!ViewGlobals.myMainScreen.systemReady) {
				task.makeVisible();
				mScheduledInsertTask = task;
			} else {
				ViewGlobals.myMainScreen.postDelayed(new Runnable() {
					public void run() { task.insertIcon(); }
				}, 75);
			}
	}

	/**
	 * When rotation is allowed, forwards all extras to OrientationPicker, whose result comes back
	 * as REQUEST_CONFIRM_CONTACTTILE_ORIENTATION. Otherwise it goes straight on to insertion.
	 */
	private void finishContactTileCreate(Intent data) {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.allowOrientation) {
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(data.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_CONTACTTILE_ORIENTATION);
			startActivityForResult(i, ViewGlobals.REQUEST_CONFIRM_CONTACTTILE_ORIENTATION);
		} else
			finishContactTileCreateAfterOrientation(data);
	}

	/**
	 * Inserts or reloads a contact tile, deferring the insertion through mScheduledInsertTask when
	 * the tile screen is not ready yet.
	 */
	private void finishContactTileCreateAfterOrientation(
			final Intent data) {
			
			final IInsertTask task = new IInsertTask() {
				boolean mMakeVisible=false;
				public void makeVisible() {mMakeVisible=true;}
				public void insertIcon() {
		if (data != null && ViewGlobals.myMainScreen != null
				&& data.getExtras() != null) {

			// An "id" of 0 means a new tile, which takes contactId, bitmap and displayName. A
			// non-zero id reloads the existing row and reapplies the extras through setupTile.
			int id = data.getExtras().getInt("id", 0);
			int contactId = data.getExtras().getInt("contactId");
			Bitmap contactBitmap = (Bitmap) data.getExtras().get("bitmap");
			String displayName = data.getExtras().getString("displayName");

			if (id != 0) {
				Log.d(TAG, "********* reload contact tile!!!");
				// redo
				for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
					if (t.getId() == id) {
						ViewGlobals.myMainScreen.getTiles().remove(t);
						t.recycle();
						break;
					}
				}
				// reload the tile
				Cursor c = LaunchDb.getInstance(MainScreen.this).getTileCursorForTile(id);
				if (c != null) {

					if (c.moveToFirst()) {
						Log.d(TAG, "reloading tile " + id);
						ContactTile newTile = (ContactTile) LaunchDb
								.getInstance(MainScreen.this)
								.createTileFromDbCursor(c);
						newTile.setupTile(MainScreen.this, data.getExtras());
						newTile.bind(ViewGlobals.myMainScreen);

						if (mMakeVisible)
							newTile.setBaseAlpha(255);
						ViewGlobals.myMainScreen.getTiles().add(newTile);
						ViewGlobals.myMainScreen.scheduleInvalidate();
					} else {
						Log.e(TAG, "wtf - no tile?");
					}
					c.close();
				} else {
					Log.e(TAG, "wtf2 - no tile??");
				}
			} else {
				// calcNextFreeLoc picks the grid cell for the new tile before the database row is
				// created.
				Point position = ViewGlobals.myMainScreen.calcNextFreeLoc();
				ContactTile tile = LaunchDb.getInstance(MainScreen.this)
						.createNewContactTile(ViewGlobals.myMainScreen,
								position, contactId, contactBitmap,
								displayName, data.getExtras());
				if (mMakeVisible)
					tile.setBaseAlpha(255);
				ViewGlobals.myMainScreen.getTiles().add(tile);
			}
		}
				}};
		if (!ViewGlobals.myMainScreen.systemReady) {
			task.makeVisible();
			mScheduledInsertTask = task;
		} else
			task.insertIcon();
	}

	/**
	 * Same routing as the contact handler, using the web-tile orientation request code.
	 */
	private void finishWebtileCreate(Intent data) {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.allowOrientation) {
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(data.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_WEBTILE_ORIENTATION);
			startActivityForResult(i, ViewGlobals.REQUEST_CONFIRM_WEBTILE_ORIENTATION);
		} else
			finishWebTileCreateAfterOrientation(data);
	}

	/**
	 * Inserts or reloads a web-page tile. The reload path disposes of the old tile instead of
	 * recycling it, rebuilds it from its row, binds it and then starts loading with the returned
	 * "size".
	 */
	private void finishWebTileCreateAfterOrientation(
			final Intent data) {
		final IInsertTask task = new IInsertTask() {
			boolean mMakeVisible=false;
			public void makeVisible() {mMakeVisible=true;}
			public void insertIcon() {
		if (ViewGlobals.myMainScreen != null) {
			String url = data.getExtras().getString("url");
			int size = data.getExtras().getInt("size");
			int id = data.getExtras().getInt("id", 0);
			
			// "tilesize" indexes the webTileSizeValues array, and a missing value falls back to
			// entry 0. For example, tilesize 1 stores values[1] with the new tile.
			int sizeSelection = data.getExtras().getInt("tilesize",0);
			String [] values = getResources().getStringArray(info.melnoren.launcher3.R.array.webTileSizeValues);

			if (id != 0) {
				Log.d(TAG, "********* reload web tile!!!");
				// redo
				for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
					if (t.getId() == id) {
						ViewGlobals.myMainScreen.getTiles().remove(t);
						t.dispose();
						Log.d(TAG, "tile " + t + " was disposed.");
						break;
					}
				}
				// reload the tile
				Cursor c = LaunchDb.getInstance(MainScreen.this).getTileCursorForTile(id);
				if (c != null) {

					if (c.moveToFirst()) {
						Log.d(TAG, "reloading tile " + id);
						IWebLoad newTile = (IWebLoad) LaunchDb.getInstance(
								MainScreen.this).createTileFromDbCursor(c);
						((BaseTile) newTile).bind(ViewGlobals.myMainScreen);
						newTile.initWebLoad(size);
						if (mMakeVisible)
							((BaseTile) newTile).setBaseAlpha(255);
						ViewGlobals.myMainScreen.getTiles().add((BaseTile) newTile);
						ViewGlobals.myMainScreen.scheduleInvalidate();
					} else {
						Log.e(TAG, "wtf - no tile?");
					}
					c.close();
				} else {
					Log.e(TAG, "wtf2 - no tile??");
				}
			} else {
				Point position = ViewGlobals.myMainScreen.calcNextFreeLoc();
				BaseTile tile = LaunchDb.getInstance(MainScreen.this)
						.createNewWebpageTile(ViewGlobals.myMainScreen,
								position, url, size, values[sizeSelection]);
				if (mMakeVisible)
					tile.setBaseAlpha(255);
				ViewGlobals.myMainScreen.getTiles().add(tile);
			}
		}	
			}};
		if (!ViewGlobals.myMainScreen.systemReady) {
			task.makeVisible();
			mScheduledInsertTask = task;
		} else
			task.insertIcon();
	}

	/**
	 * Same routing as the contact handler, using the folder-tile orientation request code.
	 */
	private void finishFoldertileCreate(Intent data) {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.allowOrientation) {
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(data.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_FOLDERTILE_ORIENTATION);
			startActivityForResult(i, ViewGlobals.REQUEST_CONFIRM_FOLDERTILE_ORIENTATION);
		} else
			finishFolderTileCreateAfterOrientation(data);
	}

	/**
	 * Inserts or reloads a folder tile. A "folderId" of 0 adds nothing and only logs. With a
	 * folder and id 0, the folder is looked up in loadFolders and a tile is created for it; if the
	 * folder is not in that list, only a warning is logged. With a non-zero id, the old tile is
	 * disposed and reloaded, its folder id is set and saved, and the folder contents are set up
	 * from the intent.
	 */
	private void finishFolderTileCreateAfterOrientation(
			final Intent data) {
		final IInsertTask task = new IInsertTask() {
			boolean mMakeVisible=false;
			public void makeVisible() {mMakeVisible=true;}
			public void insertIcon() {if (ViewGlobals.myMainScreen != null) {
			int id = data.getExtras().getInt("id", 0);
			long folderId = data.getExtras().getLong("folderId", 0);
			if (folderId != 0) {
				if (id == 0) {
					// create new
					List<FolderItem> folders = LaunchDb.getInstance(
							MainScreen.this).loadFolders(MainScreen.this);
					FolderItem selected = null;
					for (FolderItem fi : folders) {
						if (fi.id == folderId) {
							selected = fi;
							break;
						}
					}

					if (selected != null) {
						Point position = ViewGlobals.myMainScreen
								.calcNextFreeLoc();

						BaseTile t = LaunchDb.getInstance(MainScreen.this)
								.createNewFolderTile(ViewGlobals.myMainScreen,
										position, selected, data);
						if (mMakeVisible)
							t.setBaseAlpha(255);
						ViewGlobals.myMainScreen.getTiles().add(t);
					} else {
						Log
								.w(TAG, "No folder " + folderId);
					}
				} else {
					// redo existing folder..
					for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
						if (t.getId() == id) {
							ViewGlobals.myMainScreen.getTiles().remove(t);
							t.dispose();
							break;
						}
					}
					// reload the tile
					Cursor c = LaunchDb.getInstance(MainScreen.this)
							.getTileCursorForTile(id);
					if (c != null) {

						if (c.moveToFirst()) {
							FolderTile newTile = (FolderTile) LaunchDb
									.getInstance(MainScreen.this)
									.createTileFromDbCursor(c);
							newTile.setFolderId(folderId);
							newTile.saveFolderId(MainScreen.this);
							newTile.setupFolder(MainScreen.this, data);
							newTile.bind(ViewGlobals.myMainScreen);
							if (mMakeVisible)
								newTile.setBaseAlpha(255);
							ViewGlobals.myMainScreen.getTiles().add(newTile);
							ViewGlobals.myMainScreen.scheduleInvalidate();
						} else {
							Log.e(TAG, "wtf - no tile?");
						}
						c.close();
					} else {
						Log.e(TAG, "wtf2 - no tile??");
					}
				}
			} else {
				Log.w(TAG, "No folder selected.");
			}
		}
			}};
		if (!ViewGlobals.myMainScreen.systemReady) {
			task.makeVisible();
			mScheduledInsertTask = task;
		} else
			task.insertIcon();
	}

	/**
	 * Same routing as the contact handler, using the mail-tile orientation request code.
	 */
	private void finishMailtileCreate(Intent data) {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.allowOrientation) {
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(data.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_MAILTILE_ORIENTATION);
			startActivityForResult(i, ViewGlobals.REQUEST_CONFIRM_MAILTILE_ORIENTATION);
		} else
			finishMailTileCreateAfterOrientation(data);
	}

	/**
	 * Inserts or reloads a mail tile. A reload disposes the old tile, rebuilds it from its row and
	 * calls createMailbox with the returned intent before binding. A new tile is created at the
	 * next free location and prepared with prebindCube.
	 */
	private void finishMailTileCreateAfterOrientation(
			final Intent data) {
		final IInsertTask task = new IInsertTask() {
			boolean mMakeVisible=false;
			public void makeVisible() {mMakeVisible=true;}
			public void insertIcon() {
		if (ViewGlobals.myMainScreen != null) {

			int id = data.getExtras().getInt("id", 0);

			if (id != 0) {
				// redo
				for (BaseTile t : ViewGlobals.myMainScreen.getTiles()) {
					if (t.getId() == id) {
						ViewGlobals.myMainScreen.getTiles().remove(t);
						t.dispose();
						break;
					}
				}
				// reload the tile
				Cursor c = LaunchDb.getInstance(MainScreen.this).getTileCursorForTile(id);
				if (c != null) {

					if (c.moveToFirst()) {
						MailTile newTile = (MailTile) LaunchDb.getInstance(
								MainScreen.this).createTileFromDbCursor(c);
						newTile.createMailbox(MainScreen.this,data);
						newTile.bind(ViewGlobals.myMainScreen);
						if (mMakeVisible)
							newTile.setBaseAlpha(255);
						ViewGlobals.myMainScreen.getTiles().add(newTile);
						ViewGlobals.myMainScreen.scheduleInvalidate();
					} else {
						Log.e(TAG, "wtf - no tile?");
					}
					c.close();
				} else {
					Log.e(TAG, "wtf2 - no tile??");
				}
			} else {
				Point position = ViewGlobals.myMainScreen.calcNextFreeLoc();
				MailTile tile = (MailTile)LaunchDb.getInstance(MainScreen.this).createNewMailTile(
						ViewGlobals.myMainScreen, position, data);
				tile.prebindCube(MainScreen.this);
				if (mMakeVisible)
					tile.setBaseAlpha(255);
				ViewGlobals.myMainScreen.getTiles().add(tile);
			}
		}
			}};
		if (!ViewGlobals.myMainScreen.systemReady) {
			task.makeVisible();
			mScheduledInsertTask = task;
		} else
			task.insertIcon();
	}

	/**
	 * Shows the picker page (switcher index 1) before scrolling the picker to the chosen letter. A
	 * null letter or a missing picker does nothing.
	 */
	private void scrollAppList(String selectedChar) {
		if (selectedChar != null && applicationPicker != null) {
			if (viewSwitcher != null) {
				viewSwitcher.snapToScreen(1);
			}
			applicationPicker.scrollToIndex(selectedChar);
		}
	}

	/**
	 * Repackages the tile-options result under the extra names that onPickAppRequest reads: "uri"
	 * becomes "iconuri", "actionType" becomes "mode", "tiletype" becomes "opts" and "calendarIds"
	 * becomes "calendars". The deferred-visibility flag travels as "makeVisible". The switcher
	 * returns to the home page before the tile is added.
	 */
	private void continueWithPickAppRequestAfterOrientationConfirm(
			final Intent idata) {
		IInsertTask insertTask = new IInsertTask() {
			
			private boolean mMakeVisible = false;
			public void insertIcon() {
				Intent data = new Intent();
				data.putExtra("iconuri", (Uri) idata.getExtras().get("uri"));
				data.putExtra("title", idata.getExtras().getString("title"));
				data.putExtra("mode", idata.getExtras().getString("actionType"));
				data.putExtra("size", idata.getExtras().getString("size"));
				data.putExtra("opts", idata.getExtras().getString("tiletype"));
				data.putExtra("calendars", idata.getExtras().getLongArray(
						"calendarIds"));
				data.putExtra("color", idata.getExtras().getInt("color"));
				data.putExtra("compName", (Parcelable) idata.getExtras()
						.getParcelable("compName"));
				data.putExtra("makeVisible", mMakeVisible);
				Log.d("gllauncher", "Returned following values:"
						+ data.getExtras());
				viewSwitcher.snapToHome();

				if (ViewGlobals.myMainScreen != null)
					ViewGlobals.myMainScreen.onPickAppRequest(
							Activity.RESULT_OK, data);
			}
			
			public void makeVisible() {
				mMakeVisible=true;
			}
			
		};
		if(!ViewGlobals.myMainScreen.systemReady){//defer the insertion until the system is ready
			Log.i("gllauncher","SYSTEM NOT READY: Scheduling insertion at a later time...");
			insertTask.makeVisible();//will indicate that this must be visible once created
			mScheduledInsertTask=insertTask;
		}
		else
			insertTask.insertIcon(); //else add it straight away
	}

	/**
	 * Continues a pin-to-start request after TileOptionsNew returns, inserting an orientation
	 * confirmation first when rotation is allowed.
	 */
	private void continueWithPickAppRequest(Intent idata) {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.allowOrientation) {
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(idata.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_ORIENTATION);
			startActivityForResult(i,
					ViewGlobals.REQUEST_CONFIRM_ORIENTATION);
		} else
			continueWithPickAppRequestAfterOrientationConfirm(idata);
	}

	/**
	 * Reapplies the stored settings after the settings screen closes. Both settings objects are
	 * reloaded first, because switchAppPicker and the switcher read mSettings2. Then the picker
	 * type, orientation, theme darkness, tile screen, font flag, status bar, switcher, arrow and
	 * theme colour are updated. Nothing happens when the tile screen was never set up.
	 */
	private void processNewSettings() {
		if (ViewGlobals.myMainScreen != null) {
			Settings1 settings = LaunchDb.getInstance(this).getSettings1();
			mSettings2 = LaunchDb.getInstance(this).getSettings2();
			switchAppPicker();
			switchOrientation(settings);
			initializeDarkness(settings);
			ViewGlobals.myMainScreen.reloadSettings(settings,mSettings2);
			ViewGlobals.mUseRoboto = !settings.useSystemFont;
			updateWP7Statusbar(settings);
			viewSwitcher.updateSettings(settings,mSettings2);
			try {
				ArrowView av = (ArrowView)findViewById(info.melnoren.launcher3.R.id.arrow);
				if (av!=null) {
					av.updateSettings(settings);
				}
			} catch (ClassCastException cce) {
				Log.e("gllauncher", "Fatal error, incorrect class", cce);
			}
			WPTheme.setThemeColor(settings.theme);
		}

	}

	/**
	 * With rotation allowed, the window follows the sensor and any tile-rotating listener is torn
	 * down, with tile orientations reset. Otherwise the window is locked to portrait.
	 */
	private void switchOrientation(Settings1 settings) {
		if (settings.allowOrientation) {
			Log.w("gllauncher","allow orientation");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (orientationListener != null) {
				Log.w("gllauncher","Disabling listener");
				orientationListener.disable();
				if (ViewGlobals.myMainScreen != null)
					ViewGlobals.myMainScreen.resetTileOrientations();
				orientationListener = null;
			}
		} else {
			// disable autorotate, use proper orientation
			Log.w("gllauncher","Forcing portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// With portrait locked, this listener forwards raw sensor degrees to
			// changeOrientation, so tiles can turn while the window itself stays portrait.
			if (settings.rotation) {
				// enable orientation listener
				Log.w("gllauncher","Instantiating listener");
				orientationListener = new OrientationEventListener(this,
						SensorManager.SENSOR_DELAY_NORMAL) {

					public void onOrientationChanged(int i) {
						if (ViewGlobals.myMainScreen != null) {
							ViewGlobals.myMainScreen.changeOrientation(i);
						}
					}
				};
				Log.d(TAG, "SETTINGS.ROTATION=" + settings.rotation);
				Log.d(TAG,
						"!!!!!!!!!!!!!!!!!!!!! starting ORIENTATION LISTENER !!!!!!!!!!!!!!!!!!");
				orientationListener.enable();
				Log.d(TAG,
						"!!!!!!!!!!!!!! orientation listener has been enabled!!!!!!!!!!!!!!!!!!!!!");
			}
		}
	}
	
	/**
	 * Shows the custom status bar only when it is enabled and the status bar is not hidden, then
	 * sets its drop timing, battery percentage and colours; in all other cases it is hidden.
	 */
	private void updateWP7Statusbar(Settings1 settings) {
		if (settings.wp7Statusbar && !settings.statusBarHidden) {
			StatusbarPolicy policy = LaunchDb.getInstance(this).getStatusbarPolicy();
			// The policy timeout is in milliseconds and integer division truncates it, so 5000
			// gives 5 and 1500 gives 1. A negative timeout also makes the bar drop 250ms after
			// this call.
			statusBarView.setDropDuration((int)(policy.timeout/1000L));
			statusBarView.clean();
			if (policy.timeout<0) {
				 statusBarView.postDelayed(new Runnable() {
					 public void run() {
						Log.d("gllauncher","dropping view");
						statusBarView.drop();
					 }
				 }, 250);
			}
			statusBarView.setVisibility(View.VISIBLE);
			
			if (settings.wp7ShowCharge) {
				statusBarView.findViewById(info.melnoren.launcher3.R.id.statusbar_battery_perc).setVisibility(View.VISIBLE);
			} else {
				statusBarView.findViewById(info.melnoren.launcher3.R.id.statusbar_battery_perc).setVisibility(View.GONE);
			}
			
			if (settings.transparentBar) {
				statusBarView.setBackgroundColor(Color.TRANSPARENT);
				if (settings.blackIcons) {
					statusBarView.setAllColors(Color.BLACK);
				} else {
					statusBarView.setAllColors(Color.WHITE);
				}
			} else {
				// A background that parses to exactly white gives a white bar with black icons.
				// Any other colour, or a string parseColor rejects, gives a black bar with white
				// icons. The value "wallpaper" leaves the choice to blackIcons.
				if (!"wallpaper".equals(settings.background)) {
					try {
						if (Color.parseColor(settings.background) == Color.WHITE) {
							statusBarView.setBackgroundColor(Color.WHITE);
							statusBarView.setAllColors(Color.BLACK);
						} else {
							statusBarView.setBackgroundColor(Color.BLACK);
							statusBarView.setAllColors(Color.WHITE);
						}
					} catch (Exception ex) {
						statusBarView.setBackgroundColor(Color.BLACK);
						statusBarView.setAllColors(Color.WHITE);
					}
				} else {
					if (settings.blackIcons) {
						statusBarView.setBackgroundColor(Color.WHITE);
						statusBarView.setAllColors(Color.BLACK);
					} else {
						statusBarView.setBackgroundColor(Color.BLACK);
						statusBarView.setAllColors(Color.WHITE);
					}
				}
			}
		} else {
			statusBarView.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the picker implementation when drawerType no longer matches the current picker's
	 * class: 0 needs Wp7AppPickerView and 1 needs AppGrid. Other values, or a picker that already
	 * matches, leave everything as it is.
	 */
	private void switchAppPicker() {
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		boolean reloading = false;
		if (settings.drawerType==0) {
			if (!(applicationPicker instanceof Wp7AppPickerView)) {
				boolean wasInAppList = false;
				// If the picker page is showing, the switcher moves to page 0 before the page is
				// removed, and back to page 1 after the new picker has been added.
				if (viewSwitcher.getCurrentScreen() > 0) {
					wasInAppList = true;
					viewSwitcher.setCurrentScreen(0);
				}
				// remove old, add new
				viewSwitcher.removeViewAt(1);
				applicationPicker = new Wp7AppPickerView(this);
				viewSwitcher.addView((View)applicationPicker);
				applicationPicker.setLauncher(this);
				applicationPicker.requestNewAd();
				viewSwitcher.updateSettings(settings,mSettings2);
				Launcher7App app = (Launcher7App) this.getApplication();
				// The new picker starts with no apps, and the model is reset for it; reloading
				// records that this happened.
				app.getModel().reset();
				reloading = true;

				if (wasInAppList) {
					viewSwitcher.setCurrentScreen(1);
				}
			}
		} else if (settings.drawerType==1){
			if (!(applicationPicker instanceof AppGrid)) {
				boolean wasInAppList = false;
				if (viewSwitcher.getCurrentScreen() > 0) {
					wasInAppList = true;
					viewSwitcher.setCurrentScreen(0);
				}
				// remove old, add new
				viewSwitcher.removeViewAt(1);
				View ad = getLayoutInflater().inflate(R.layout.app_2d, null, false);
				AppGrid grid = (AppGrid)ad.findViewById(info.melnoren.launcher3.R.id.all_apps_view);
				grid.setLauncher(this);
				grid.zoom(1.0f, false);
				applicationPicker = grid;
				
				viewSwitcher.addView(ad);
				applicationPicker.requestNewAd();
				viewSwitcher.updateSettings(settings,mSettings2);
				Launcher7App app = (Launcher7App) this.getApplication();
				app.getModel().reset();
				reloading = true;

				if (wasInAppList) {
					viewSwitcher.setCurrentScreen(1);
				}
			}
		}
		if (mOldOrientation != getResources().getConfiguration().orientation && !reloading) {
			Launcher7App application = (Launcher7App) this.getApplication();
		}
	}

	/**
	 * Routes a configured widget through OrientationPicker when rotation is allowed. Otherwise it
	 * goes straight to creating the widget tile.
	 */
	private void createWidgetTile(Intent data) {
		Settings1 set = LaunchDb.getInstance(this).getSettings1();
		if (set.allowOrientation) {
			Intent i = new Intent(this, OrientationPicker.class);
			i.putExtras(data.getExtras());
			i.putExtra("reqCode", ViewGlobals.REQUEST_CONFIRM_WIDGET_ORIENTATION);
			startActivityForResult(i, ViewGlobals.REQUEST_CONFIRM_WIDGET_ORIENTATION);
		} else
			createWidgetTileAfterOrientationConfirm(data);
	}

	/**
	 * Builds the host view for the widget id, lays it out at a whole number of tile cells and
	 * wraps it in a new tile at the next free location. This is deferred like the other tile
	 * insertions when the screen is not ready.
	 */
	private void createWidgetTileAfterOrientationConfirm(final Intent data) {
		IInsertTask task = new IInsertTask() {
			
			private boolean mMakeVisible=false;
			public void makeVisible() {mMakeVisible=true;}
			public void insertIcon() {
		
		int widgetId = data.getExtras().getInt("appWidgetId", -1);
		String size = data.getExtras().getString("widgetsize");
		String bkg = data.getExtras().getString("widgetbkg");
		boolean fulltile = data.getExtras().getBoolean("fulltilewidget");
		boolean live = data.getExtras().getBoolean("live");
		
		
		try {
			AppWidgetProviderInfo widgetInfo = WidgetHostHolder.mWidgetManager
					.getAppWidgetInfo(widgetId);
			L7AppWidgetHostView theView = (L7AppWidgetHostView) WidgetHostHolder.mWidgetHost
					.createView(MainScreen.this, widgetId, widgetInfo);
			// When the manager has no provider info for the id, no tile is created.
			if (widgetInfo != null) {
				int minW = widgetInfo.minWidth;
				int minH = widgetInfo.minHeight;
				// Sizes are rounded up by a full cell. With a cell of 100, a minWidth of 150
				// becomes (150+100)/100 = 2 cells, or 200 pixels, and an exact 200 becomes 3
				// cells, or 300 pixels. Full-tile widgets use the whole TILE_WIDTH as the cell,
				// the others use TILE_WIDTH minus 26.
				int cellSize = BaseTile.TILE_WIDTH-26;
				if (fulltile)
					cellSize = BaseTile.TILE_WIDTH;
				minW = (minW + cellSize)/cellSize;
				minH = (minH + cellSize)/cellSize;
				minW*=cellSize;
				minH*=cellSize;
				theView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				
			    // lay the widget out at its size rounded to whole tile cells
		        theView.measure(View.MeasureSpec.makeMeasureSpec(minW, View.MeasureSpec.EXACTLY),
		                View.MeasureSpec.makeMeasureSpec(minH, View.MeasureSpec.EXACTLY));
		        theView.layout(0, 0, minW, minH);
		        
				// The widget id and provider info are bound to the view only after it has been
				// measured and laid out at its rounded size.
				theView.setAppWidget(widgetId, widgetInfo);

				Point position = ViewGlobals.myMainScreen.calcNextFreeLoc();
				BaseTile tile = ViewGlobals.myMainScreen.createNewWidgetTile(
						position, size,bkg,fulltile, widgetId, WidgetHostHolder.mWidgetManager,
						WidgetHostHolder.mWidgetHost, theView, live);
				// A back reference so the host view can reach the tile that draws it.
				theView.tile = tile;
				// this is a hack. must be set to gone, because otherwise it
				// will show up in (0,0)!! tile must be added to observer
				// first.
				theView.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.mainlayout)).addView(theView);
				if (mMakeVisible)
					tile.setBaseAlpha(255);
				ViewGlobals.myMainScreen.addTile(tile);
			}
		} catch (OutOfMemoryError oom) {
			System.gc();
			Log.w("gllauncher", "Failed to add widget tile - oom", oom);
			Toast.makeText(MainScreen.this, "Out of memory - can't add tile",
					Toast.LENGTH_SHORT).show();
		}
			}};
		if (!ViewGlobals.myMainScreen.systemReady) {
			Log.i("gllauncher","SYSTEM NOT READY: Scheduling widget insertion at a later time...");
			task.makeVisible();//will indicate that this must be visible once created
			mScheduledInsertTask=task;
		}
		else
			task.insertIcon(); //else add it straight away
	}


	/**
	 * Runs after the widget's own configure activity, or directly when it has none. It opens
	 * WidgetOptions for the launcher's own size and background choices, whose result returns as
	 * REQUEST_GET_WIDGETCONF.
	 */
	private void finishWidgetAdd(Intent data) {
		int widgetId = data.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		Intent nextPhase = new Intent(this, WidgetOptions.class);
		nextPhase.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ViewGlobals.internalMovement = true;
		startActivityForResult(nextPhase, ViewGlobals.REQUEST_GET_WIDGETCONF);
	}

	/**
	 * Handles the system widget picker's result. If the chosen provider declares a configure
	 * activity, that activity is started for REQUEST_CREATE_APPWIDGET; launch failures only show a
	 * toast.
	 */
	private void addWidget(Intent data) {
		int appWidgetId = data.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidget = WidgetHostHolder.mWidgetManager
				.getAppWidgetInfo(appWidgetId);
		if (appWidget.configure != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidget.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			ViewGlobals.internalMovement = true;
			try {
				startActivityForResult(intent, ViewGlobals.REQUEST_CREATE_APPWIDGET);
			} catch (SecurityException se) {
				Log.e("gllauncher", "Failed to launch widget config.", se);
				Toast.makeText(this,
						"Failed to launch widget configuration.",
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Log.e("gllauncher", "Failed to launch widget config.", e);
				Toast.makeText(this,
						"Failed to launch widget configuration.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// nothing to configure
			onActivityResult(ViewGlobals.REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
		}
	}

	/**
	 * Never calls super, so Back never finishes the launcher. From the picker page it returns
	 * home, with a selected tile it ends selection mode, and otherwise it does nothing.
	 */
	public void onBackPressed() {
		if (viewSwitcher!=null && viewSwitcher.getCurrentScreen() > 0) {
			viewSwitcher.snapToHome();
			return;
		} else if (ViewGlobals.myMainScreen != null
				&& ViewGlobals.myMainScreen.selectedTile != null) {
			ViewGlobals.myMainScreen.endSelectionMode(ViewGlobals.myMainScreen
					.getTiles().size());
			return;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			
			boolean wasHome = true;
			int flags = intent.getFlags();
			// A Home press delivers an intent without FLAG_ACTIVITY_BROUGHT_TO_FRONT, so wasHome
			// is true. An intent carrying that flag sets wasHome to false.
			if ((flags&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
				wasHome = true;
			else
				wasHome = false;

			if (viewSwitcher!=null && viewSwitcher.getCurrentScreen() > 0) {
				viewSwitcher.snapToHome();
			}

			if (wasHome)
				newIntentCalled = true;
			else
				newIntentCalled = false;

			if (ViewGlobals.myMainScreen != null) {
				
				// When the home-key animation is off, the coming resume counts as internal
				// movement and is not animated.
				ViewGlobals.internalMovement = !ViewGlobals.animateHomeKey ? true
						: false;
				ViewGlobals.myMainScreen.clearPollerStates();
				// end selection mode when going back to the main screen
				ViewGlobals.myMainScreen.endSelectionModeNoAnim();
			}
		}
		catch (Exception e) {
			Log.e("gllauncher","error on newintent",e);
		}
	}

	/**
	 * Consumes both the down and up HOME key events; every other key goes to the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		} else
			return super.dispatchKeyEvent(event);
	}

	/**
	 * On the picker page with the list-style picker, search opens the letter jump list. Otherwise
	 * it starts a global search. Returning false reports that no search was started from here.
	 */
	@Override
	public boolean onSearchRequested() {
		if (viewSwitcher.getCurrentScreen()>0 && applicationPicker instanceof Wp7AppPickerView) {
			onJumplistPressed();
		} else {
			startSearch(null, false, null, true);
		}
		return false;
	}
	

	/**
	 * Opens the letter index built from the picker's filtered apps, without a transition. The
	 * window goes fullscreen when the custom bar is used or the status bar is hidden.
	 */
	public void onJumplistPressed() {
		ParcelableIndexList indexItems = createApplicationIndex();
		Intent i = new Intent(this, IndexActivity.class);
		i.putExtra("indexdata", (Parcelable) indexItems);
		Settings1 settings = LaunchDb.getInstance(this).getSettings1();
		if (settings.wp7Statusbar || settings.statusBarHidden) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		startActivityForResult(i, ViewGlobals.REQUEST_APP_INDEX);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Builds the jump-list letters. All 26 letters start at 0 and are set to 1 when some app title
	 * starts with that letter, with digits mapped to '#'. Other first characters add extra keys.
	 * The result is sorted with APP_INDEX_NAME_COMPARATOR.
	 */
	private ParcelableIndexList createApplicationIndex() {
		ParcelableIndexList list = new ParcelableIndexList();
		HashMap<Character, Integer> dic = new HashMap<Character, Integer>();
		int count = 0;
		for (char x = 'a'; x <= 'z'; x++) {
			dic.put(x, 0);
			count++;
		}
		for (AppItem appitem : applicationPicker.getFilteredApps()) {
			if (appitem.title != null && appitem.title.length() > 0) {
				char ch = Character.toLowerCase(appitem.title.charAt(0));
				if (Character.isDigit(ch)) {
					ch = '#';
				}
				dic.put(ch, 1);
			}
		}		
		// Empty letters are pruned only when an extra key such as '#' exists and more than 19 of
		// the 26 letters are empty (26*3/4 = 19). For example, apps starting only with 'a', 'b'
		// and '7' leave 24 empty letters, so just a, b and # remain.
		if (dic.size() > count) {
			int emptySpots = 0;
			for (char x = 'a'; x <= 'z'; x++) {
				if (dic.get(x) == 0)
					emptySpots++;
			}
			int limit = count * 3 / 4; 
			if (emptySpots> limit) {
				// only retain filled ones
				for (char x = 'a'; x <= 'z'; x++) {
					if (dic.get(x)==0)
					dic.remove(x);
				}
			}
		}
		for (Character key: dic.keySet()) {
			IndexListItem item = new IndexListItem();
			item.setIndexChar(key.toString());
			item.setIndexCount(dic.get(key));
			list.add(item);
		}
		Collections.sort(list, Model.APP_INDEX_NAME_COMPARATOR);
		return list;
	}

	/**
	 * Closes the shared database on destroy and ignores any error while closing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
		LaunchDb.getInstance(this).closeDb();
		}
		catch (Exception e) {}
	}

	/**
	 * Marks the activity paused for setLoadOnResume, then stops the tile poller, the constant
	 * animator, the mail pollers and the orientation listener.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause() " + ViewGlobals.internalMovement);
		ViewGlobals.activityPaused.set(true);

		if (ViewGlobals.myMainScreen != null) {
			ViewGlobals.myMainScreen.stopPoller();
			ViewGlobals.myMainScreen.stopConstantAnimator();
			stopMailboxPollers();
		}
		if (orientationListener != null) {
			Log.d(TAG, "************ DISABLING ORIENTATION LISTENER (onpause)");
			orientationListener.disable();
		}

	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Clears the paused flag before anything else, so model callbacks arriving during resume are
	 * applied directly. It then reloads pending app changes, registers the end-of-animation work,
	 * applies the fullscreen flag and decides whether the tiles animate back in. super.onResume
	 * runs last.
	 */
	protected void onResume() {
		ViewGlobals.activityPaused.set(false);

		if (mOnResumeNeedsLoad) {
			if (ViewGlobals.myMainScreen!=null&&ViewGlobals.myMainScreen.systemReady) {
				Log.d("gllauncher","onResume needs load!!! systemReady="+ViewGlobals.myMainScreen.systemReady);
				// The loader is restarted only when the model is not already running.
				if (!app.getModel().isRunning()) {
					Launcher7App app = (Launcher7App) this.getApplication();
					app.getModel().startLoader(this, true);
				} else {
					Log.d("gllauncher", "Already running.. let's skip loader");
				}
				mOnResumeNeedsLoad = false;
			}
		}
		Animator.mAnimator.clearAnimations();

		// Work that waits for the return animation: it wakes mailboxes, rereads the SMS and
		// missed-call counts, re-enables or disables the orientation listener according to the
		// rotation setting, and shows the arrow. It runs from the animator, or directly when there
		// is no animation.
		final Animator.IEndAnimationListener listener = new Animator.IEndAnimationListener() {
			public void animationsExecuted() {
				if (ViewGlobals.myMainScreen != null && ViewGlobals.myMainScreen.systemReady) {
					// restart mailboxes
					ViewGlobals.myMainScreen.wakeMailboxes();
				}
				app.readSMSCount(getContentResolver());
				app.readCallCount(getContentResolver());
				// enable orientation listener after animations have been
				// executed

				try {
					Settings1 settings = LaunchDb.getInstance(MainScreen.this)
							.getSettings1();
					if (settings.rotation) {
						if (orientationListener == null) {
							orientationListener = new OrientationEventListener(
									MainScreen.this,
									SensorManager.SENSOR_DELAY_NORMAL) {
								public void onOrientationChanged(int i) {
									if (ViewGlobals.myMainScreen != null)
										ViewGlobals.myMainScreen
												.changeOrientation(i);
								}
							};
						}
						orientationListener.enable();
					} else {
						if (orientationListener != null)
							orientationListener.disable();
						ViewGlobals.myMainScreen.resetTileOrientations();
					}
				} catch (Exception e) {
					Log.e("gllauncher", "Failure at startup", e);
				}

				if (ViewGlobals.myMainScreen != null) {
					ViewGlobals.myMainScreen.showArrow();
					ViewGlobals.myMainScreen.releaseShadowBitmaps();
				}
			}
		};

		Animator.mAnimator.setEndAnimationsListener(listener);

		try {
			Settings1 settings = LaunchDb.getInstance(this).getSettings1();
			// The fullscreen flag is cleared only when the system status bar should show, that is,
			// when the custom bar is off and the status bar is not hidden. Otherwise the window is
			// fullscreen.
			if (!settings.wp7Statusbar && !settings.statusBarHidden) {
				getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
            	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            			 			 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

			// Coming back while the picker page is showing is treated as internal movement, so the
			// tiles are not animated.
			if (viewSwitcher.getCurrentScreen()>0)
				ViewGlobals.internalMovement = true;
			// After a Home press the tiles are shown at once and scrolled to the top, and the
			// end-of-animation work runs immediately instead of waiting for the animator.
			if (newIntentCalled) {
				ViewGlobals.myMainScreen.makeTilesVisible();
				ViewGlobals.myMainScreen.scrollToTop();
				Animator.mAnimator.clearEndListener();
				listener.animationsExecuted();
			} else {
				if (!ViewGlobals.animateHomeKey)
					ViewGlobals.internalMovement = true;
				// Forces no animation while the tile screen is not ready, so restoreAll does not
				// animate tiles that are still loading.
				if (ViewGlobals.myMainScreen!=null&&!ViewGlobals.myMainScreen.systemReady)
					ViewGlobals.internalMovement=true;//don't animate anything when system isn't ready
				ViewGlobals.myMainScreen.restoreAll(ViewGlobals.internalMovement);
				if (ViewGlobals.internalMovement) {
					Animator.mAnimator.clearEndListener();
					listener.animationsExecuted();
				}
			}
			// Both flags are reset so the next resume starts from a clean state.
			newIntentCalled = false;
			ViewGlobals.internalMovement = false;
		} catch (Exception e) {
			Log.e("gllauncher", "Error at resume", e);
		}
		super.onResume();
		Log.i(TAG, "****onResume has completed!!!");
	}

	protected void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
		System.gc();
	}

	/**
	 * Saves the tile scroll offset together with the orientation it belongs to.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null && ViewGlobals.myMainScreen != null) {

			outState.putFloat("yOffset", ViewGlobals.myMainScreen.yScrollOffset);
			outState.putInt("savedOrientation", TestView.CURRENT_ORIENTATION);
			Log.d(TAG, "stored " + ViewGlobals.myMainScreen.yScrollOffset
					+ " ori " + TestView.CURRENT_ORIENTATION);
		}
	}

	/**
	 * Restores the saved scroll offset only when the saved orientation (portrait when absent)
	 * equals the current one, because an offset from the other orientation is ignored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// restore base offset
			int orientation = savedInstanceState.getInt("savedOrientation",
					Configuration.ORIENTATION_PORTRAIT);
			if (orientation == TestView.CURRENT_ORIENTATION) {

				ViewGlobals.myMainScreen.yScrollOffset = savedInstanceState
						.getFloat("yOffset", 0.0f);
				Log.d(TAG, "Retrieved " + ViewGlobals.myMainScreen.yScrollOffset);
			} else {
				Log.d(TAG, "Orientation didn't match.. ignoring offset");
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Configuration changing to " + newConfig);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.optmenu, menu);
		return true;
	}
	
	/**
	 * The filterApps item is shown only away from the home page. The caching title reports enabled
	 * or disabled according to whether the "turbo.boost" file exists.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.filterApps);
		if (item!=null && viewSwitcher != null) {
			if (viewSwitcher.getCurrentScreen()==0) {
				item.setVisible(false);
			} else 
				item.setVisible(true);
		}
		item = menu.findItem(R.id.caching);
		if (item!=null) {
			String modifier = "";
			if (this.getFileStreamPath("turbo.boost").exists())
				modifier = getResources().getString(R.string.cachingEnabled);
			else
				modifier = getResources().getString(R.string.cachingDisabled);
			item.setTitle(getResources().getString(R.string.menuitemCaching,modifier));
		}
		item = menu.findItem(info.melnoren.launcher3.R.id.widgets);
		// Shown only when mWidgetAccess has the WIDGET_ACCESS_MENU bit set. For example, flags
		// with that bit plus others still pass, because the mask keeps only that bit.
		item.setVisible((mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_MENU) == Settings2.WIDGET_ACCESS_MENU);
		return super.onPrepareOptionsMenu(menu);
		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case info.melnoren.launcher3.R.id.widgets:
			startWidgets();
			return true;
		case info.melnoren.launcher3.R.id.syssettings:
			ViewGlobals.internalMovement = true;
			launchSystemSettings();
			return true;
		case R.id.mysettings:
			ViewGlobals.internalMovement = true;
			launchMySettings();
			return true;
		case R.id.addSpecials:
			displaySpecialsMenu();
			return true;
		case R.id.filterApps:
			applicationPicker.enableMultifilter();
			return true;
		case R.id.caching:
			displayCachingMenu();
			return true;
		case R.id.animdebug:
			doDebug();
			return true;
		case R.id.animdebugundo:
			ViewGlobals.myMainScreen.undoDebug();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Opens WidgetScreen as the root of a new task, clearing whatever task held it before.
	 */
	void doDebug() {
		Intent i = new Intent(this, WidgetScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	void startWidgets() {
		ViewGlobals.startWidgets(this);
	}

	
	/**
	 * Offers cache actions whose list depends on whether the cache file exists: when enabled,
	 * rebuild, disable and help; when disabled, build and help. Every choice dismisses the dialog.
	 */
	private void displayCachingMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.this);
		builder.setTitle(R.string.cachingTitle);
		builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		String[] entries = null;
		final boolean enabled = getFileStreamPath("turbo.boost").exists();
		if (enabled) {
			entries = new String[] {getResources().getString(R.string.cacheEntry2),
									getResources().getString(R.string.cacheEntry3),
									getResources().getString(R.string.cacheEntry4)
									 };
		} else {
			entries = new String[] {getResources().getString(R.string.cacheEntry1),
									getResources().getString(R.string.cacheEntry4)
									 };
		}
		// The same index means different actions in the two lists. Index 1 disables the cache when
		// enabled, but shows help when disabled.
		builder.setSingleChoiceItems(entries, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (enabled) {
					switch (which) {
					case 0:
						updateCache();
						break;
					case 1:
						disableCache();
						break;
					case 2:
						showCacheHelp();
						break;
					}
				} else {
					switch(which) {
					case 0:
						updateCache();
						break;
					case 1:
						showCacheHelp();
						break;
					}
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Shows a non-cancellable 0 to 100 progress dialog and rebuilds the app cache on a background
	 * thread.
	 */
	private void updateCache() {
		ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setTitle(R.string.cacheUpdating);
		progress.setCancelable(false);
		progress.setIndeterminate(false);
		progress.show();
		
		CreateAppCacheTask task = new CreateAppCacheTask(progress);
		task.execute((Void)null);
	}
	
	/**
	 * Background task that writes every launcher activity's component, label and rendered icon to
	 * the "turbo.boost" file, then resets the model on the UI thread.
	 */
	class CreateAppCacheTask extends AsyncTask<Void, Integer, Void> {

		ProgressDialog mDlg;
		
		public CreateAppCacheTask(ProgressDialog dlg) {
			mDlg = dlg;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final PackageManager packageManager = getPackageManager();
			List<ResolveInfo> apps = packageManager.queryIntentActivities(
					mainIntent, 0);
			ArrayList<CachedApp> appItems = new ArrayList<CachedApp>();
			
			// Progress covers two passes over the apps. With 10 apps, steps is 20, so building the
			// entries reaches 50 and writing them reaches 100. With no apps, steps stays 1 and
			// nothing is published.
			int steps = 1;
			if (apps.size()>0)
				steps = apps.size()*2;
			int nStep = 0;
			for (int i = 0; i < apps.size(); i++) {
				ResolveInfo info1 = apps.get(i);
				CachedApp ca = new CachedApp();
				ca.mComponent = new ComponentName(
						info1.activityInfo.applicationInfo.packageName,
						info1.activityInfo.name);
				ca.mRi = info1;
				ca.mIcon = genIcon(packageManager, info1);
				ca.mAppName = info1.activityInfo.name;
				ca.mPkgName = info1.activityInfo.applicationInfo.packageName;
				ca.mTitle = info1.activityInfo.loadLabel(packageManager).toString();
				appItems.add(ca);
				nStep++;
				publishProgress(nStep*100/steps);
			}
			try {
				// File layout: an int count, then one serialized CachedApp per app, with its icon
				// stored as PNG bytes in mSerializedIcon. Any failure is logged and may leave the
				// file partly written.
				ObjectOutputStream oos = new ObjectOutputStream(MainScreen.this.openFileOutput("turbo.boost",0));
				oos.writeInt(appItems.size());
				for (CachedApp ca: appItems) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ca.mIcon.compress(Bitmap.CompressFormat.PNG, 100, bos);
					ca.mSerializedIcon = bos.toByteArray();
					oos.writeObject(ca);
					nStep++;
					publishProgress(nStep*100/steps);
				}
				oos.close();
				Log.i("gllauncher","Turbo boost created.");
			}
			catch (Exception e)
			{
				Log.e("gllauncher", "Turbo boost failed", e);
			}
			return null;
		}
		
		/**
		 * Clears the shared app list and empties the picker before resetting the model, so apps
		 * are loaded again. Errors from dismissing the dialog are ignored.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			WPToast.makeText_3(MainScreen.this, getString(R.string.cacheReloading), 1).show();
			((Launcher7App)MainScreen.this.getApplication()).applications.clear();
			applicationPicker.setApps(new ArrayList<AppItem>());
			((Launcher7App)MainScreen.this.getApplication()).mModel.reset();
			try  {
				mDlg.dismiss();
			} catch (Error e) {} catch (Exception ex) {}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mDlg.setProgress(values[0]);
		}
		
		Bitmap genIcon(PackageManager mgr, ResolveInfo rInfo) {
			return Utilities.createIconBitmap(rInfo.activityInfo.loadIcon(mgr), MainScreen.this);

		}
	}
	
	/**
	 * Deleting the file is what makes onPrepareOptionsMenu and displayCachingMenu report caching
	 * as disabled.
	 */
	private void disableCache() {
		deleteFile("turbo.boost");
		WPToast.makeText_2(this, R.string.cacheIsDisabled, 1).show();
	}
	
	private void showCacheHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cacheHelpTitle);
		builder.setMessage(R.string.cacheHelpText);
		builder.setPositiveButton(info.melnoren.launcher3.R.string.buttonOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		builder.show();
	}

	/**
	 * Maps the chosen entry through the parallel specialTileValues array to a tile flow. Unknown
	 * values and out-of-range indexes only dismiss the dialog. A failure to show the dialog is
	 * reported with a toast.
	 */
	private void displaySpecialsMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.this);
		builder.setTitle(R.string.addSpecialTile);
		builder.setNegativeButton(info.melnoren.launcher3.R.string.buttonCancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		String[] entries = getResources().getStringArray(R.array.specialTileEntries);
		builder.setSingleChoiceItems(entries, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				String[] vals = getResources().getStringArray(R.array.specialTileValues);
				if (i >= 0 && i < vals.length) {
					String val = vals[i];
					if ("widget".equals(val)) {
						pickWidget();
					} else if ("folder".equals(val)) {
						addFolderTile();
					} else if ("webpage".equals(val)) {
						addWebpageTile();
					} else if ("email".equals(val)) {
						addEmailTile();
					} else if ("contact".equals(val)) {
						addContactTile();
					} else if ("pichub".equals(val)) {
						addPichubTile();
					}
				}
				dialogInterface.dismiss();
			}
		});
		try {
			builder.show();
		} catch (Exception e) {
			Log.e("gllauncher", "Failed to build dialog", e);
			Toast.makeText(this, "Fatal: failed to create dialog, error:" + e.getMessage()+"\nHave you modified your system somehow?", Toast.LENGTH_LONG).show();
		}
	}
	
	private void addPichubTile() {
		Intent i = new Intent(this,PichubSettings.class);
		startActivityForResult(i,ViewGlobals.REQUEST_PICHUB_SETTINGS);
	}
	
	private void addEmailTile() {
		Intent i = new Intent(this,MailTileSettings.class);
		startActivityForResult(i,ViewGlobals.REQUEST_MAILTILE_SETTINGS);
	}
	
	private void addWebpageTile() {
		Intent i = new Intent(this,WebtileSettings.class);
		startActivityForResult(i,ViewGlobals.REQUEST_WEBTILE_SETTINGS);
	}
	
	private void addContactTile() {
		Intent i = new Intent(this,ContactTileSettings.class);
		startActivityForResult(i,ViewGlobals.REQUEST_CONTACTTILE_SETTINGS);
	}

	/**
	 * Allocates a fresh widget id before opening the system picker and sends an empty custom list,
	 * so only installed providers are offered. The id is released again if configuration is
	 * cancelled.
	 */
	private void pickWidget() {

		int appWidgetId = WidgetHostHolder.mWidgetHost.allocateAppWidgetId();
		Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		pick.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO,
				customInfo);
		ViewGlobals.internalMovement = true;
		startActivityForResult(pick, ViewGlobals.REQUEST_PICK_APPWIDGET);
	}
	
	private void launchSystemSettings() {
		try {
			Intent i = new Intent(Settings.ACTION_SETTINGS);
			startActivity(i);
		} catch (Exception e) {
			Log.w(TAG,"Failed to launch settings.",e);
			Toast.makeText(this, "Failed to launch system settings (actually this should not happen, is  your phone ok?)", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Records the current orientation so switchAppPicker can compare it after the settings screen
	 * returns.
	 */
	private void launchMySettings() {
		mOldOrientation = getResources().getConfiguration().orientation;

		Intent i = new Intent(this, NewLauncherSettings.class);

		startActivityForResult(i, ViewGlobals.REQUEST_SETTINGS);
	}

	/**
	 * Returns true and flags a reload for the next resume while the activity is paused. Returns
	 * false when it is active, because the caller then applies the change directly.
	 */
	public boolean setLoadOnResume() {
		boolean needsLoad = true;
		if (ViewGlobals.activityPaused.get()) {
			mOnResumeNeedsLoad = true;
		} else {
			needsLoad = false;
		}
		return needsLoad;
	}

	/**
	 * Turbo path: binds each tile and appends it straight to the screen's list. If the screen has
	 * no list yet, it creates and installs one.
	 */
	public void turboBindTile(BaseTile tile) {
		if (ViewGlobals.myMainScreen != null) {

			List<BaseTile> tiles = ViewGlobals.myMainScreen.getTiles();
			if (tiles == null) {
				tiles = new ArrayList<BaseTile>();
				ViewGlobals.myMainScreen.setTiles((ArrayList<BaseTile>)tiles);
			}
			tile.bind(ViewGlobals.myMainScreen);
			tiles.add(tile);
			Log.i(TAG, "TURBO BIND AT " + tiles.size());
		}

	}

	/**
	 * In turbo mode the screen gets a new empty list, which turboBindTile then fills.
	 */
	public void startBinding(boolean turboEnabled) {
		if (ViewGlobals.myMainScreen != null) {
			ViewGlobals.myMainScreen.bindingStarts();
			if (turboEnabled) {
				ViewGlobals.myMainScreen.setTiles(new ArrayList<BaseTile>());
			}
		}
	}
	
	/**
	 * Ends a turbo load: restores tiles without animation, rereads the SMS and call counts, starts
	 * a mailbox for each mail tile, then runs any parked insertion.
	 */
	void finishTurboBinding() {
		if (ViewGlobals.myMainScreen!=null) {
			ViewGlobals.myMainScreen.bindingFinished();
			ViewGlobals.myMainScreen.restoreAll(true);
			
			app.readSMSCount(getContentResolver());
			app.readCallCount(getContentResolver());
			MailServiceClient client = ((Launcher7App) getApplication()).getMailServiceClient();
			for (BaseTile t:ViewGlobals.myMainScreen.getTiles()) {
				if (t instanceof MailTile) {
					Log.d("gllauncher","Starting mailbox "+t.getId());
					client.doStartMailbox(t.getId());
				}
			}
			if (mScheduledInsertTask!=null) {
				Log.i("gllauncher","Executing scheduled insertion now!");
				mScheduledInsertTask.insertIcon();
				mScheduledInsertTask=null;
			}
		}
	}

	/**
	 * Records the first creation timestamp once, then finishes either binding mode. The non-turbo
	 * branch repeats the turbo steps after dropping tempTiles. The tutorial is posted when it has
	 * not run yet.
	 */
	public void finishBindingItems(boolean turboEnabled) {
		if (ViewGlobals.mCreateTs==0L)
		ViewGlobals.mCreateTs = System.currentTimeMillis();
		if (turboEnabled) {
			finishTurboBinding();
		} else {

			if (ViewGlobals.myMainScreen != null) {
				tempTiles = null;
				ViewGlobals.myMainScreen.bindingFinished();
				ViewGlobals.myMainScreen.restoreAll(true);
				app.readSMSCount(getContentResolver());
				app.readCallCount(getContentResolver());
				
				MailServiceClient client = ((Launcher7App) getApplication()).getMailServiceClient();
				for (BaseTile t:ViewGlobals.myMainScreen.getTiles()) {
					if (t instanceof MailTile) {
						Log.d("gllauncher","Starting mailbox "+t.getId());
						client.doStartMailbox(t.getId());
					}
				}
				
				if (mScheduledInsertTask!=null) {
					Log.i("gllauncher","Executing scheduled insertion now!");
					mScheduledInsertTask.insertIcon();
					mScheduledInsertTask=null;
				}
			}
		}
		if (!mTutorialExecuted && ViewGlobals.myMainScreen != null) {
			mTutorialExecuted = true;
			ViewGlobals.myMainScreen.post(tutorialTask);
		}
	}

	/**
	 * Replaces the screen's tiles with the given list. During internal movement they are only made
	 * visible; otherwise they are restored, animated only when the home-key animation is on.
	 */
	public void bindAllTiles(ArrayList<BaseTile> tiles) {
		if (ViewGlobals.myMainScreen != null) {
			ViewGlobals.myMainScreen.getTiles().clear();
			for (BaseTile t : tiles) {
				t.bind(ViewGlobals.myMainScreen);
				ViewGlobals.myMainScreen.addTile(t);
			}
			boolean internalMovement = !ViewGlobals.animateHomeKey;
			if (ViewGlobals.internalMovement) {
				ViewGlobals.myMainScreen.makeTilesVisible();
			} else
				ViewGlobals.myMainScreen.restoreAll(internalMovement);
		}
	}

	public void beginTileBinding() {
		if (ViewGlobals.myMainScreen != null) {
			tempTiles = new ArrayList<BaseTile>();
		}
	}

	/**
	 * Skips a tile whose xLoc and yLoc match a tile already collected, so only the first tile at a
	 * location is bound. beginTileBinding must have run first, because tempTiles is iterated here.
	 */
	public void bindTile(BaseTile tile) {
		if (tile != null) {
			if (ViewGlobals.myMainScreen != null) {
				// do not bind twice to the same location
				for (BaseTile t : tempTiles) {
					if (t != null) {
						if (t.xLoc == tile.xLoc && t.yLoc == tile.yLoc) {
							Log.w(TAG, "*** tile "+tile.titleText+" duplicated by "+t+" "+t.xLoc+","+t.yLoc+" "+tile.xLoc+" "+tile.yLoc);
							return;
						}
					}
				}
				long x1 = System.currentTimeMillis();
				tile.bind(ViewGlobals.myMainScreen);
				long x2 = System.currentTimeMillis();
				delays.put(tile.getId(), x2 - x1);
				tempTiles.add(tile);
				return;
			}
		} else
			return;
	}

	/**
	 * Makes the turbo-bound tiles visible, then notifies the lock the loader thread is expected to
	 * wait on. A null lock skips the notify.
	 */
	public void turboFirstPassDone(Object lock) {
		if (ViewGlobals.myMainScreen != null) {
			ViewGlobals.myMainScreen.makeTilesVisible();
			Log.i(TAG, "TURBO LOADED " + ViewGlobals.myMainScreen.getTiles().size() + " TILES");
		}
		if (lock != null) {
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * Installs the tiles collected since beginTileBinding and shows them. The lock argument is not
	 * notified here.
	 */
	public void tileFirstPassDone(Object lock) {
		if (ViewGlobals.myMainScreen != null) {
			ViewGlobals.myMainScreen.setTiles(tempTiles);
			if (ViewGlobals.animateHomeKey) {
			}
			ViewGlobals.myMainScreen.makeTilesVisible();
			ViewGlobals.myMainScreen.invalidate();
		}
	}

	/**
	 * Replaces the shared application list and hands the same list to the current app view and the
	 * picker.
	 */
	public void bindAllApplications(ArrayList<AppItem> apps) {
		setLoadOnResume();
		app.applications.clear();
		app.applications.addAll(apps);
		Log.d("gllauncher","BINDER: bind All: "+apps.size()+" "+app.applications.size());
		if (ViewGlobals.currentAppView!=null)
			ViewGlobals.currentAppView.setApps(apps);
		applicationPicker.setApps(apps);
	}

	public void bindAppsAdded(ArrayList<AppItem> list) {
		setLoadOnResume();
		int N = list.size();
		int before = app.applications.size();
		for (int i = 0; i < N; i++) {
			final AppItem item = list.get(i);
			// Keeps the shared list sorted by name. A missing item returns -(insertion point)-1,
			// so -3 becomes index 2. An equal name returns its index, and the new item is inserted
			// there, so duplicates are kept.
			int index = Collections.binarySearch(app.applications, item, Model.APP_NAME_COMPARATOR);
			if (index < 0) {
				index = -(index + 1);
			}
			app.applications.add(index, item);
		}
		Log.d("gllauncher","BINDER: bind Added: "+list.size()+" "+before+" "+app.applications.size());
		if (ViewGlobals.currentAppView != null) {
			ViewGlobals.currentAppView.addApps(list);
			Log.d("gllauncher","BINDER: added them to "+ViewGlobals.currentAppView);
		}
		applicationPicker.addApps(list);
	}

	/**
	 * Treats an update as remove then add, matched by component, in the shared list, then lets the
	 * views refresh their own copies.
	 */
	public void bindAppsUpdated(ArrayList<AppItem> apps) {
		setLoadOnResume();
		bindAppsRemoved(apps,false);
		bindAppsAdded(apps);
		Log.d("gllauncher","BINDER: bind updated: "+apps.size()+" "+app.applications.size());
		if (ViewGlobals.currentAppView != null)
			ViewGlobals.currentAppView.updateApps(apps);
		applicationPicker.updateApps(apps);
	}

	/**
	 * Removes each app by component from the shared list, logging a warning when an app is not
	 * found, and passes the same list to the app view and the picker. The permanent flag is not
	 * read here.
	 */
	public void bindAppsRemoved(ArrayList<AppItem> list, boolean permanent) {
		setLoadOnResume();
		final int N = list.size();
		int before = app.applications.size();
		for (int i = 0; i < N; i++) {
			final AppItem item = list.get(i);
			int index = findAppByComponent(app.applications, item);
			if (index >= 0) {
				app.applications.remove(index);
			} else {
				Log.w("gllauncher",
						"couldn't find a match for item \"" + item + "\"");
			}
		}
		Log.d("gllauncher","BINDER: bind removed: "+list.size()+" "+before+" "+app.applications.size());
		if (ViewGlobals.currentAppView!=null)
			ViewGlobals.currentAppView.removeApps(list);
		applicationPicker.removeApps(list);
	}

	/**
	 * Linear search that returns the index of the first entry with an equal componentName, or -1.
	 */
	private static int findAppByComponent(ArrayList<AppItem> list,
			AppItem item) {
		final ComponentName component = item.componentName;
		
		final int N = list.size();
		for (int i = 0; i < N; i++) {
			final AppItem x = list.get(i);
			if (x.componentName.equals(component)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isAllAppsVisible() {
		return false;
	}

	/**
	 * Forwarded to the tile screen when it exists; otherwise the count is dropped.
	 */
	public void setMissedCallCount(int callCount) {
		if (ViewGlobals.myMainScreen != null)
			ViewGlobals.myMainScreen.setMissedCallCount(callCount);

	}

	public void setMissedSMSCount(int smsCount) {
		if (ViewGlobals.myMainScreen != null)
			ViewGlobals.myMainScreen.setMissedSMSCount(smsCount);
	}

	/**
	 * The listener is switched off while the screen is off. screenOn turns it back on only if the
	 * rotation setting is still set.
	 */
	public void screenOff() {
		Log.d("gllauncher", "screenOff - " + orientationListener);
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	public void screenOn() {
		try {
			Log.d("gllauncher", "screenOn - " + orientationListener);
			if (orientationListener != null) {

				Settings1 settings = LaunchDb.getInstance(this).getSettings1();
				if (settings.rotation)
					orientationListener.enable();
				else
					orientationListener.disable();
			}

			if (ViewGlobals.myMainScreen != null) {
				ViewGlobals.myMainScreen.invalidate();
			}
		} catch (Exception ie) {
			Log.w("gllauncher", "Met error in screenOn()", ie);
		}
		Log.d("gllauncher", "screenOn() has finished.");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(info.melnoren.launcher3.R.menu.appmenu, menu);

	}

	/**
	 * The adapter row id is cast to int and used as the index into the picker's apps.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case info.melnoren.launcher3.R.id.pinToStart:
			pinToStart(menuInfo);
			return true;
		case info.melnoren.launcher3.R.id.removeFromThis:
			filterApp(menuInfo);
			return true;
		case info.melnoren.launcher3.R.id.uninstall:
			launchUninstall(menuInfo);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void pinToStart(AdapterContextMenuInfo info) {

		AppItem data = applicationPicker.getAppAtIndex((int) info.id);
		if (data != null) {
			Intent optsi = new Intent(this, TileOptionsNew.class);
			optsi.putExtra("compName", data.componentName);
			startActivityForResult(optsi, 
					AppPicker.TILE_OPTS_REQUEST);
		}
	}

	/**
	 * Tries three routes in turn: the app-details settings screen, the settings
	 * InstalledAppDetails activity with the package name under two extra names, and finally the
	 * generic application list. Each failure is logged and the next route is tried.
	 */
	private void launchUninstall(AdapterContextMenuInfo info) {
		AppItem data = applicationPicker.getAppAtIndex((int) info.id);
		if (data != null && data.componentName != null) {
			Intent i = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
							.parse("package:"
									+ data.componentName.getPackageName()));
			try {
				startActivity(i);
			} catch (Exception ie) {
				Log.e("gllauncher",
						"application details not available.. trying next trick", ie);
				i = new Intent(Intent.ACTION_VIEW);

				i.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				i.putExtra("com.android.settings.ApplicationPkgName",
						data.componentName.getPackageName());
				i.putExtra("pkg", data.componentName.getPackageName());
				try {
					startActivity(i);
				} catch (Exception e) {
					Log
							.e(
									"gllauncher",
									"Installed details not found.. using generic",
									e);
					i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
					try {
						startActivity(i);
					} catch (Exception ee) {
						Log.e("gllauncher", "Failed to launch app settings", ee);
					}

				}
			}
		}
	}

	/**
	 * Appends the app's component to the saved filter list and rebuilds the picker so the app
	 * disappears from it.
	 */
	private void filterApp(AdapterContextMenuInfo info) {
		AppItem data = applicationPicker.getAppAtIndex((int)info.id);
		if (data!=null)
		{
			List<ComponentName> filters = AppFilter.loadFilters(this);
			filters.add(data.componentName);
			AppFilter.saveFilters(this, filters);
			applicationPicker.rebuildFilter(true);
		}
	}

	private void addFolderTile() {
		Intent i = new Intent(this, FolderTileSettings.class);
		startActivityForResult(i, ViewGlobals.REQUEST_CREATE_FOLDER_TILE);
	}

	/**
	 * Mail callbacks are forwarded to the tile screen when it exists; otherwise they are dropped.
	 */
	@Override
	public void onMailArrived(int mailboxId, int count) {
		// Transfer to mainscreen
		if (ViewGlobals.myMainScreen != null)
			ViewGlobals.myMainScreen.onMailArrived(mailboxId, count);
	}
	
	@Override
	public void onLatestMailDetails(int mailboxId, String sender, String subject) {
		// Transfer to mainscreen
		if (ViewGlobals.myMainScreen != null)
			ViewGlobals.myMainScreen.onLatestMailDetails(mailboxId, sender, subject);
	}
	
	/**
	 * Called when the activity is about to be recreated for a configuration change. When rotation
	 * is allowed, it stops the loader, tells the tile screen an orientation change begins and
	 * stops the mail pollers. It always returns TRUE as the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Settings1 settings = LaunchDb.getInstance(this)
		.getSettings1();
		if (settings.allowOrientation) {
			((Launcher7App)getApplication()).mModel.stopLoader();
			ViewGlobals.myMainScreen.beginOrientationChange();
			stopMailboxPollers();
		}
		return Boolean.TRUE;
	}

	public void notifyArrow(int currX, int finalX) {
	}

	public void stopMailboxPollers() {
		MailServiceClient client = ((Launcher7App) getApplication()).getMailServiceClient();
		client.doKillAllThreads();
	}
	
	/**
	 * Shows the app-list page, then after 250ms pops up a tutorial anchored to the picker. The
	 * anchor starts 48dp from the left at half the screen height minus 18dp, and is 200dp wide and
	 * 18dp tall. At density 2.0 on an 800-pixel screen, that is x 96 to 496 and y 364 to 400.
	 * Dismissing the popup saves tutorialExecuted, and the button starts the tile wizard.
	 */
	void runTutorial() {
		viewSwitcher.snapToScreen(1);
		ViewGlobals.myMainScreen.postDelayed(new Runnable() { public void run() {
		
			final QuickActionT popup = new QuickActionT(MainScreen.this,1);
			ActionItem ai = new ActionItem();
			ai.setTitle(getResources().getString(R.string.tutorialText));
			popup.addActionItem(ai);
			ButtonActionItem bi = new ButtonActionItem("Create default tiles");
			popup.addActionItem(bi);
			bi.setOnClickListener(new ButtonActionItem.OnClickListener() {
				public void onClick() {
					popup.dismiss();
					startTileWizard();
				}
			});
			int w = (int)(48.0f*ViewGlobals.DENSITY);
			int h = (int)((ViewGlobals.myMainScreen.getHeight()/2)-ViewGlobals.DENSITY*18.0f);
			popup.show((View)applicationPicker,new Rect(w,h,w+(int)(200.0f*ViewGlobals.DENSITY),h+(int)((18.0f*ViewGlobals.DENSITY))));
			popup.setOnDismissListener(new QuickActionT.OnDismissListener() {
				public void onDismiss() {
					Settings1 set = LaunchDb.getInstance(MainScreen.this).getSettings1();
					set.tutorialExecuted=true;
					LaunchDb.getInstance(MainScreen.this).saveSettings(set);
				}
			});
		}
		}, 250);
	}
	
	/**
	 * The theme is dark unless the background parses to exactly white. "wallpaper" and unparseable
	 * strings keep it dark.
	 */
	void initializeDarkness(Settings1 settings) {
		WPTheme.setThemeDark(true);
		if (!"wallpaper".equals(settings.background)) {
			try {
				if (Color.parseColor(settings.background) == Color.WHITE) {
					WPTheme.setThemeDark(false);
				} 
			} catch (Exception ex) {
				WPTheme.setThemeDark(true);
			}
		}
	}
	
	void startTileWizard() {
		startActivityForResult(new Intent(this,TileWizard.class),ViewGlobals.REQUEST_START_INITIAL_CONFIG);
	}

	/**
	 * Started by the model when the tile table is empty; the guard keeps a second wizard from
	 * stacking on the first.
	 */
	public void noTilesInDatabase() {
		if (!mInitialConfigRunning) {
			Log.w("gllauncher","**** STARTING TILE WIZARD");
			mInitialConfigRunning=true;
			Intent i = new Intent(this,TileWizard.class);
			startActivityForResult(i,ViewGlobals.REQUEST_START_INITIAL_CONFIG);
		} else {
			Log.w("gllauncher", "*** SKIPPING TILE WIZARD, RUNNING ALREADY");
		}
	}
	
	public void updateAppPickerSettings(Settings1 settings) {
		if (applicationPicker!=null)
			applicationPicker.updateSettings(settings);
	}

	@Override
	public View getStatusbarView() {
		return statusBarView;
	}

	@Override
	public AllAppsView getAppPickerView() {
		return applicationPicker;
	}
	
	AdView mAdView;
	
	/**
	 * Showing the ad gives the swipe view weight 1 with zero height, so the banner keeps its own
	 * height below it, and each time the ad is shown a new ad request is loaded with the emulator
	 * marked as a test device. Nothing happens if the swipe view is missing.
	 */
	public void displayAdView(boolean show) {
		// whenever we need an ad, set the weight of the home view to 1 and
		// its height to zero
		View swiper = findViewById(R.id.swipeView);
		if (swiper!=null) {
			LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams)swiper.getLayoutParams();
			lp.weight = show?1.0f:0.0f;
			lp.height=show?0:LinearLayout.LayoutParams.FILL_PARENT;
			swiper.setLayoutParams(lp);
			if (show) {
				AdRequest req = new AdRequest();
				req.addTestDevice(AdRequest.TEST_EMULATOR);
				mAdView.loadAd(req);
			} 
		}
	}
	
	/**
	 * Adds a full-width banner to the end of the main layout, then collapses it at once through
	 * displayAdView(false), so the swipe view fills the screen until an ad is requested.
	 */
	void initAdView() {
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout root = (LinearLayout)findViewById(R.id.mainlayout);
		root.addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mAdView.setVisibility(View.VISIBLE);
		displayAdView(false);
	}

	@Override
	public void onAppSearchClicked() {
		Intent i = new Intent(this,SearchAppsActivity.class);
		startActivityForResult(i,225);
	}
	
	/**
	 * Second settings object, read in onCreate and processNewSettings and used by the options menu
	 * and the switcher.
	 */
	Settings2 mSettings2;

	/**
	 * Deferred tile insertion. makeVisible is called only when the insertion is parked, so the
	 * tile it inserts is forced opaque, and insertIcon does the actual insertion, either
	 * immediately or from finishBindingItems.
	 */
	interface IInsertTask {
		void insertIcon();

		void makeVisible();
	}
}
