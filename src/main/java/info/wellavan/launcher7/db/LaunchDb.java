/*
 * Stores the launcher's home-screen tiles, per-tile links and settings in a SQLite database and
 * small private files, and turns stored rows back into tile objects. getInstance keeps one shared
 * instance holding the open database. closeDb drops the database, the cached settings and the
 * status bar policy, and the next getInstance reopens the database. The tiletype column packs the
 * tile kind in its low byte and a landscape flag at 256, so the portrait and landscape layouts
 * share one table and every layout query filters by a value range. Creators insert the row first
 * and build the tile with the returned row id; loaders read cursors and dispatch on the masked
 * kind.
 */
package info.wellavan.launcher7.db;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.util.Log;
import android.view.View;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.BitmapTile;
import info.wellavan.launcher7.tiles.CalendarTile;
import info.wellavan.launcher7.tiles.ContactTile;
import info.wellavan.launcher7.tiles.FlippingContactsTile;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.tiles.GMailTile;
import info.wellavan.launcher7.tiles.Hub;
import info.wellavan.launcher7.tiles.MailTile;
import info.wellavan.launcher7.tiles.PhoneTile;
import info.wellavan.launcher7.tiles.PictureHub;
import info.wellavan.launcher7.tiles.SMSTile;
import info.wellavan.launcher7.tiles.SimpleTile;
import info.wellavan.launcher7.tiles.VerticalHub;
import info.wellavan.launcher7.tiles.WebHub;
import info.wellavan.launcher7.tiles.WebTile;
import info.wellavan.launcher7.tiles.WebVHub;
import info.wellavan.launcher7.tiles.WelcomeTile;
import info.wellavan.launcher7.tiles.WidgetHub;
import info.wellavan.launcher7.tiles.WidgetTile;
import info.wellavan.launcher7.views.WizardItem;
import info.wellavan.launcher7.widgets.L7AppWidgetHostView;
import info.wellavan.launcher7.widgets.WidgetHostHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * State is per instance, but getInstance hands out a single shared instance; the other methods use
 * db directly, so they need getInstance to have opened it since the last closeDb.
 */
public class LaunchDb {

	private static final String TAG = "gllauncher";

	/**
	 * Result row of findAllMatchingTiles: a tile id and how many grid cells it spans across
	 * (mReservedX) and down (mReservedY).
	 */
	public static class MatchingTile {
		public int mId;
		public int mReservedX;
		public int mReservedY;
	}

	/** Public tile types */

	public static final int PHONE_TILE = 1;
	/**
	 * Tile kinds, starting with PHONE_TILE above, are stored in the low byte of tiletype, so they
	 * must stay below 256 or they would collide with the orientation flag; changing an existing
	 * value reclassifies rows already saved.
	 */
	public static final int SMS_TILE = 2;
	public static final int MUSIC_HUB = 3;
	public static final int VIDEO_HUB = 4;
	public static final int PLAIN_TILE = 5;
	public static final int CONTACTS_TILE = 6;

	public static final int GENERIC_HUB = 7;
	public static final int GMAIL_TILE = 8;
	public static final int CALENDAR_TILE = 9;
	public static final int BITMAP_TILE = 10;
	public static final int BARLESS_HUB = 11;
	public static final int VERTICAL_HUB = 12;
	public static final int WIDGET_TILE = 13;
	public static final int WIDGET_HUB = 14;
	public static final int WIDGET_TILE_FULL = 15;
	public static final int WIDGET_HUB_FULL = 16;
	public static final int FOLDER_TILE = 17;

	public static final int WEBVIEW_TILE = 18;
	public static final int WEBVIEW_HUB = 19;
	public static final int WEBVIEW_VHUB = 20;
	public static final int MAIL_TILE = 21;
	public static final int CONTACT_TILE = 22;
	public static final int WELCOME_TILE = 23;
	public static final int PICTURE_HUB = 24;
	
	/**
	 * Of these setting strings, only BACKGROUND_WALLPAPER and STATUSBAR_ON are compared in this
	 * class, and the status bar state itself is saved as a decimal flag set.
	 */
	public static final String STATUSBAR_WP7 = "wp7";
	public static final String STATUSBAR_ON = "on";
	public static final String STATUSBAR_OFF = "off";
	public static final String STATUSBAR_WP7TRANS = "wp7trans";
	public static final String BACKGROUND_WALLPAPER = "wallpaper";


	/** Internal flags etc. */

	private static final int FLAG_ORIENTATION_PORTRAIT = 0;
	/**
	 * Orientation lives at bit 8 of tiletype: ORIENTATION_MASK keeps bits 8 to 11, and shifting
	 * right by 8 gives 1 for landscape, while TILETYPE_MASK keeps the kind. Example: an SMS tile
	 * saved in landscape is 2 | 256 = 258; 258 & 0xff is 2 and (258 & 0xf00) >> 8 is 1.
	 */
	private static final int FLAG_ORIENTATION_LANDSCAPE = 1;
	private static final int ORIENTATION_MASK = 0xf00;
	private static final int TILETYPE_MASK = 0xff;

	/**
	 * Private file holding the two drawer column counts as ints, portrait first and then
	 * landscape; saveSettings writes it and getSettings1 reads it.
	 */
	private static final String DRAWERCONFIG_FILENAME = "androiddrawer.config";
	
	/**
	 * Loaded lazily by getStatusbarPolicy and cleared by closeDb.
	 */
	private StatusbarPolicy policy;

	/**
	 * Activity class names and packages for the built-in default sets, filled by locateSystemApps;
	 * a null app name makes the default set leave that tile out.
	 */
	private String appPhone;
	private String appSms;
	private String appContacts;
	private String appVideo;
	private String appMusic;
	private String pkgPhone;
	private String pkgSms;
	private String pkgContacts;
	private String pkgVideo;
	private String pkgMusic;
	/**
	 * Opened by getInstance and set back to null by closeDb.
	 */
	private SQLiteDatabase db = null;
	/**
	 * The context from the first getInstance call, kept for every later resource, package manager
	 * and file access.
	 */
	private Context context;

	/**
	 * Settings built by getSettings1 and reused until saveSettings or closeDb clears them.
	 */
	private Settings1 _cachedSettings = null;
	private static LaunchDb instance = null;
	
	private LaunchDb(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance. The database is reopened
	 * here whenever closeDb has nulled it, so callers should fetch the instance again after a
	 * close. Only the first call's context is stored; a later context is used just to open the
	 * database helper.
	 */
	public static synchronized LaunchDb getInstance(Context context) {
		if (instance == null) {
			instance = new LaunchDb(context);
		}
		
		if (instance.db == null) {
			instance.db = new LaunchDbOpenHelper(context).getWritableDatabase();
			Log.i(TAG, "open db");
		}
		
		return instance;
	}
	
	/**
	 * Finds default handlers for dialing, messaging, contacts and video, preferring a launcher
	 * entry from the same package; only createDefaultSetOld reads the results.
	 */
	private void locateSystemApps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pm = context.getPackageManager();
		// All launcher entries, which findActivity uses to swap a matched handler for the
		// launchable activity of the same package.
		List<ResolveInfo> pkgApps = pm.queryIntentActivities(mainIntent, 0);
		ActivityInfo act;
		act = findActivity(Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT, null,
				pkgApps);
		if (act != null) {
			pkgPhone = act.packageName;
			appPhone = act.name;
		}

		act = findActivity(Intent.ACTION_MAIN, Intent.CATEGORY_DEFAULT,
				"vnd.android-dir/mms-sms", pkgApps);
		if (act != null) {
			pkgSms = act.packageName;
			appSms = act.name;
		}

		act = findContacts();
		if (act != null) {
			pkgContacts = act.packageName;
			appContacts = act.name;
		}

		act = findActivity(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT,
				"video/mp4", pkgApps);
		if (act != null) {
			pkgVideo = act.packageName;
			appVideo = act.name;
		}

		// Always!
		pkgMusic = "com.android.music";
		// The music entries are fixed names, set without checking that the package is installed.
		appMusic = "com.android.music.MusicBrowserActivity";
	}

	/**
	 * Uses the first activity that can pick from the legacy people content URI, or null if none
	 * resolves.
	 */
	private ActivityInfo findContacts() {
		Intent mainIntent = new Intent(Intent.ACTION_PICK,
				Contacts.People.CONTENT_URI);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> pkgApps = pm.queryIntentActivities(mainIntent, 0);

		if (pkgApps != null && pkgApps.size() != 0) {
			return pkgApps.get(0).activityInfo;
		} else {
			return null;
		}
	}

	/**
	 * Resolves the intent and takes the first match; if a launcher entry shares that match's
	 * package, the launcher entry is returned instead, so the tile opens the app's main screen.
	 * Example: if the dial handler belongs to package p and p also has a launcher activity L, L is
	 * returned. Returns null when nothing resolves or the query throws.
	 */
	private ActivityInfo findActivity(String action, String category,
			String subtype, List<ResolveInfo> allByMainCategory) {
		Intent mainIntent = new Intent(action, null);
		mainIntent.addCategory(category);
		if (subtype != null) {
			mainIntent.setType(subtype);
		}

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> pkgApps = null;
		try {
			pkgApps = pm.queryIntentActivities(mainIntent, 0);
			if (pkgApps == null) {
				return null;
			}
			if (pkgApps.size() == 0) {
				return null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to find activity", e);
			return null;
		}

		// Falls through to the resolved handler itself when its package has no launcher entry.
		for (ResolveInfo ri : allByMainCategory) {
			if (ri.activityInfo.packageName
					.equals(pkgApps.get(0).activityInfo.packageName)) {
				return ri.activityInfo;
			}
		}

		return pkgApps.get(0).activityInfo;
	}

	/**
	 * Builds a view-bound tile from one row of getTileCursor; the cursor must sit on a row with
	 * the nine queried columns. Kinds this switch does not handle (folder, web view, mail, contact
	 * and picture hub) yield null, which queryTiles skips. Unlike createTileFromDbCursor, it does
	 * not set the landscape field.
	 */
	public BaseTile createTile(TestView mainView, Cursor c) {
		int id = c.getInt(c.getColumnIndex("id"));
		int xLoc = c.getInt(c.getColumnIndex("x"));
		int yLoc = c.getInt(c.getColumnIndex("y"));
		// Masking drops the orientation flag, so a stored 258 dispatches as SMS_TILE.
		int tileType = c.getInt(c.getColumnIndex("tiletype")) & TILETYPE_MASK;
		String title = c.getString(c.getColumnIndex("title"));
		int icon = c.getInt(c.getColumnIndex("stockicon"));
		String appname = c.getString(c.getColumnIndex("appname"));
		String pkgname = c.getString(c.getColumnIndex("pkgname"));
		String iconuri = c.getString(c.getColumnIndex("iconuri"));

		// Negative stored coordinates are clamped to the first row or column.
		if (yLoc < 0)
			yLoc = 0;
		if (xLoc < 0)
			xLoc = 0;

		// Some rows hold other asset names; these are swapped for the 2x1 or capitalised assets
		// before the tile sees them. Only the value in memory changes; the row keeps its URI until
		// something rewrites it.
		if ("file:///android_asset/myicons/filmroll.png".equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Videos2x1.png";
		} else if ("file:///android_asset/myicons/music2.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Music2x1.png";
		} else if ("file:///android_asset/myicons/chrome.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Chrome.png";
		} else if ("file:///android_asset/myicons/gmail.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/GMail.png";
		} else if ("file:///android_asset/myicons/contacts.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Contacts.png";
		} else if ("file:///android_asset/myicons/market.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Market.png";
		}

		// Rewrites this one stored activity class name to the name passed to the tile; the row
		// itself is not updated.
		if ("com.google.android.gm.ConversationListActivityGmaily"
				.equals(appname)) {
			appname = "com.google.android.gm.ConversationListActivityGmail";
		}

		BaseTile theTile = null;

		switch (tileType) {

		case (PHONE_TILE):
			theTile = new PhoneTile(mainView, id, xLoc, yLoc, null, title,
					appname, pkgname, iconuri, tileType);
			break;

		case (SMS_TILE):
			theTile = new SMSTile(mainView, id, xLoc, yLoc, null, title,
					appname, pkgname, iconuri, tileType);
			break;

		// Music and video hubs ignore the stored stockicon and iconuri and always use the fixed
		// drawable and 2x1 asset.
		case (MUSIC_HUB):
			theTile = new Hub(mainView, id, xLoc, yLoc, R.drawable.music2,
					title, appname, pkgname,
					"file:///android_asset/myicons/Music2x1.png", tileType);
			break;

		case (VIDEO_HUB):
			theTile = new Hub(mainView, id, xLoc, yLoc, R.drawable.filmroll,
					title, appname, pkgname,
					"file:///android_asset/myicons/Videos2x1.png", tileType);
			break;

		case (PLAIN_TILE):
			theTile = new SimpleTile(mainView, id, xLoc, yLoc, icon, title,
					appname, pkgname, iconuri, tileType);
			break;

		case (CONTACTS_TILE):
			theTile = new FlippingContactsTile(mainView, id, xLoc, yLoc,
					title, appname, pkgname, tileType);
			break;

		case (GENERIC_HUB):
			theTile = new Hub(mainView, id, xLoc, yLoc, icon, title, appname,
					pkgname, iconuri, tileType);
			break;

		// If the GMailTile constructor throws, a SimpleTile with the same id and kind is shown
		// instead, so the row stays GMAIL_TILE and is tried again on the next load.
		case (GMAIL_TILE):
			try {
				theTile = new GMailTile(mainView, id, xLoc, yLoc, null, title,
						appname, pkgname, iconuri, tileType);
			} catch (Exception e) {
				theTile = new SimpleTile(mainView, id, xLoc, yLoc, null, title,
						appname, pkgname, iconuri, tileType);
			}
			break;

		case (CALENDAR_TILE):
			theTile = new CalendarTile(mainView, id, xLoc, yLoc, title,
					appname, pkgname, iconuri, tileType);
			break;

		case (BITMAP_TILE):
			theTile = new BitmapTile(mainView, id, xLoc, yLoc, title, appname,
					pkgname, iconuri, tileType);
			break;

		case (BARLESS_HUB):
			theTile = new Hub(mainView, id, xLoc, yLoc, icon, title, appname,
					pkgname, iconuri, true, tileType);
			break;

		case (VERTICAL_HUB):
			theTile = new VerticalHub(mainView, id, xLoc, yLoc, title, appname,
					pkgname, iconuri, tileType);
			break;

		// Widget kinds go through helpers that look up the widget id in the widgets table and
		// attach a host view; the FULL variants measure cells at the whole tile width.
		case (WIDGET_TILE):
			theTile = loadWidgetTile(mainView, id, xLoc, yLoc, title, appname,
					pkgname, iconuri, false, tileType);
			break;

		case (WIDGET_HUB):
			theTile = loadWidgetHub(mainView, id, xLoc, yLoc, title, appname,
					pkgname, iconuri, false, tileType);
			break;

		case (WIDGET_TILE_FULL):
			theTile = loadWidgetTile(mainView, id, xLoc, yLoc, title, appname,
					pkgname, iconuri, true, tileType);
			break;

		case (WIDGET_HUB_FULL):
			theTile = loadWidgetHub(mainView, id, xLoc, yLoc, title, appname,
					pkgname, iconuri, true, tileType);
			break;

		case (WELCOME_TILE):
			theTile = new WelcomeTile(mainView, id, xLoc, yLoc, title, tileType);
			break;
		}

		return theTile;
	}

	/**
	 * Looks up the widget id saved for this tile and asks the widget manager for its provider.
	 * When a provider exists, it creates a host view, lays it out at a whole number of cells and
	 * parks it hidden in the shared off-screen holder. getWidgetTileInfo yields -1 when no widgets
	 * row exists.
	 */
	private BaseTile loadWidgetTile(TestView mainView, int id, int xLoc,
			int yLoc, String title, String appname, String pkgname,
			String iconuri, boolean fullTile, int tileType) {
		WidgetItem wi = getWidgetTileInfo(id);
		int widgetId = wi.widgetId;
		String bkg = wi.bkg;
		Log.i(TAG, "LOAD  widgettile_" + id + "_widgetid => " + widgetId);
		Log.i(TAG, "other=" + bkg);

		AppWidgetProviderInfo widgetInfo = WidgetHostHolder.mWidgetManager
				.getAppWidgetInfo(widgetId);
		// The placeholder carries WIDGET_TILE even for a full-size widget, and the stored row and
		// widgets link are left unchanged.
		if (widgetInfo == null) {
			// No provider for this widget id, show a plain tile instead
			return new SimpleTile(mainView, id, xLoc, yLoc, 0,
					"(widget placeholder)", appname, pkgname, iconuri,
					WIDGET_TILE);
		}

		L7AppWidgetHostView hostView = (L7AppWidgetHostView) WidgetHostHolder.mWidgetHost
				.createView(context, widgetId, widgetInfo);

		// Size the widget view to whole tile cells
		int cell = BaseTile.TILE_WIDTH - 26;
		if (fullTile) {
			cell = BaseTile.TILE_WIDTH;
		}
		// Rounds up to whole cells, and a size that is already a multiple gains one more cell.
		// Example with a cell of 100: minWidth 150 gives (250 / 100) * 100 = 200, and minWidth 200
		// gives 300.
		int width = (widgetInfo.minWidth + cell) / cell * cell;
		int height = (widgetInfo.minHeight + cell) / cell * cell;
		// Measuring with exact specs and then laying out gives the host view its final size before
		// setAppWidget is called.
		hostView.measure(
				View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		hostView.layout(0, 0, width, height);
		hostView.setAppWidget(widgetId, widgetInfo);

		// The tile keeps the manager, host and view for drawing the widget, and hostView.tile
		// points back so the view can reach its tile.
		WidgetTile tile = new WidgetTile(mainView, id, xLoc, yLoc, 0, title,
				appname, pkgname, iconuri, tileType, false);
		tile.widgetId = widgetId;
		tile.widgetManager = WidgetHostHolder.mWidgetManager;
		tile.widgetHost = WidgetHostHolder.mWidgetHost;
		tile.widgetView = hostView;
		hostView.tile = tile;
		// GONE keeps the host view from drawing inside the holder while it stays attached there.
		hostView.setVisibility(View.GONE);
		WidgetHostHolder.fakeHostForAppWidget.addView(hostView);

		return tile;
	}

	/**
	 * Same flow as loadWidgetTile, for 2x1 widget hubs; the placeholder is a barless Hub typed
	 * WIDGET_HUB.
	 */
	private BaseTile loadWidgetHub(TestView mainView, int id, int xLoc,
			int yLoc, String title, String appname, String pkgname,
			String iconuri, boolean fullTile, int tileType) {
		WidgetItem wi = getWidgetTileInfo(id);
		int widgetId = wi.widgetId;

		AppWidgetProviderInfo widgetInfo = WidgetHostHolder.mWidgetManager
				.getAppWidgetInfo(widgetId);
		if (widgetInfo == null) {
			// No provider for this widget id, show a plain hub instead
			return new Hub(mainView, id, xLoc, yLoc, 0,
					"(widget placeholder)", appname, pkgname, iconuri, true,
					WIDGET_HUB);
		}

		L7AppWidgetHostView hostView;
		try {
			hostView = (L7AppWidgetHostView) WidgetHostHolder.mWidgetHost
					.createView(context, widgetId, widgetInfo);
		} catch (OutOfMemoryError e) {
			return null;
		}

		// Size the widget view to whole tile cells
		int cell = BaseTile.TILE_WIDTH - 26;
		if (fullTile) {
			cell = BaseTile.TILE_WIDTH;
		}
		int width = (widgetInfo.minWidth + cell) / cell * cell;
		int height = (widgetInfo.minHeight + cell) / cell * cell;
		hostView.measure(
				View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		hostView.layout(0, 0, width, height);
		hostView.setAppWidget(widgetId, widgetInfo);

		WidgetHub hub = new WidgetHub(mainView, id, xLoc, yLoc, 0, title,
				appname, pkgname, iconuri, tileType, false);
		hub.widgetId = widgetId;
		hub.widgetManager = WidgetHostHolder.mWidgetManager;
		hub.widgetHost = WidgetHostHolder.mWidgetHost;
		hub.widgetView = hostView;
		hostView.tile = hub;
		hostView.setVisibility(View.GONE);
		WidgetHostHolder.fakeHostForAppWidget.addView(hostView);

		return hub;
	}

	/**
	 * Builds a tile from a row without a main view. It covers every kind, including folders, web
	 * views, mail, contacts and picture hubs, and marks the tile landscape from the orientation
	 * bits. The cursor must come from one of the tile queries so that all nine columns exist.
	 * theTile is dereferenced after the switch, so the row's kind must be one the switch handles.
	 */
	public BaseTile createTileFromDbCursor(Cursor c) {
		int id = c.getInt(c.getColumnIndex("id"));
		int xLoc = c.getInt(c.getColumnIndex("x"));
		int yLoc = c.getInt(c.getColumnIndex("y"));
		int tileType = c.getInt(c.getColumnIndex("tiletype"));
		tileType &= TILETYPE_MASK;
		String title = c.getString(c.getColumnIndex("title"));
		int icon = c.getInt(c.getColumnIndex("stockicon"));
		String appname = c.getString(c.getColumnIndex("appname"));
		String pkgname = c.getString(c.getColumnIndex("pkgname"));
		String iconuri = c.getString(c.getColumnIndex("iconuri"));

		boolean isLandscape = false;
		// Reads tiletype again unmasked to get the orientation nibble; only the value 1 means
		// landscape, and any other value counts as portrait.
		int oriFlags = c.getInt(c.getColumnIndex("tiletype"));
		oriFlags = (oriFlags & ORIENTATION_MASK) >> 8;
		if (oriFlags == 1) {
			isLandscape = true;
		}

		if (yLoc < 0)
			yLoc = 0;
		if (xLoc < 0)
			xLoc = 0;

		if ("file:///android_asset/myicons/filmroll.png".equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Videos2x1.png";
		} else if ("file:///android_asset/myicons/music2.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Music2x1.png";
		} else if ("file:///android_asset/myicons/chrome.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Chrome.png";
		} else if ("file:///android_asset/myicons/gmail.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/GMail.png";
		} else if ("file:///android_asset/myicons/contacts.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Contacts.png";
		} else if ("file:///android_asset/myicons/market.png"
				.equals(iconuri)) {
			iconuri = "file:///android_asset/myicons/Market.png";
		}

		if ("com.google.android.gm.ConversationListActivityGmaily"
				.equals(appname)) {
			appname = "com.google.android.gm.ConversationListActivityGmail";
		}

		BaseTile theTile = null;

		switch (tileType) {

		case (PHONE_TILE):
			theTile = new PhoneTile(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType);
			break;

		case (SMS_TILE):
			theTile = new SMSTile(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType);
			break;

		case (GMAIL_TILE):
			try {
				theTile = new GMailTile(id, xLoc, yLoc, title, appname,
						pkgname, iconuri, tileType);
			} catch (Exception e) {
				theTile = new SimpleTile(id, xLoc, yLoc, 0, title, appname,
						pkgname, iconuri, tileType);
			}
			break;

		case (CONTACTS_TILE):
			theTile = new FlippingContactsTile(id, xLoc, yLoc, title, appname,
					pkgname, tileType);
			break;

		// Hubs here pass the barless flag explicitly: false for music, video and generic hubs, and
		// true for barless hubs.
		case (MUSIC_HUB):
			theTile = new Hub(id, xLoc, yLoc, R.drawable.music2, title,
					appname, pkgname,
					"file:///android_asset/myicons/Music2x1.png", false,
					tileType);
			break;

		case (VIDEO_HUB):
			theTile = new Hub(id, xLoc, yLoc, R.drawable.filmroll, title,
					appname, pkgname,
					"file:///android_asset/myicons/Videos2x1.png", false,
					tileType);
			break;

		case (GENERIC_HUB):
			theTile = new Hub(id, xLoc, yLoc, icon, title, appname, pkgname,
					iconuri, false, tileType);
			break;

		case (BITMAP_TILE):
			theTile = new BitmapTile(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType);
			break;
		case (CALENDAR_TILE):
			theTile = new CalendarTile(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType);
			break;

		case (BARLESS_HUB):
			theTile = new Hub(id, xLoc, yLoc, icon, title, appname, pkgname,
					iconuri, true, tileType);
			break;

		case (VERTICAL_HUB):
			theTile = new VerticalHub(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType);
			break;

		case (PLAIN_TILE):
			theTile = new SimpleTile(id, xLoc, yLoc, icon, title, appname,
					pkgname, iconuri, tileType);
			break;

		case (WIDGET_TILE):
			theTile = new WidgetTile(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType, false);
			break;
		case (WIDGET_HUB):
			theTile = new WidgetHub(id, xLoc, yLoc, title, appname, pkgname, iconuri, tileType, false);
			break;
			
		case (WIDGET_TILE_FULL):
			theTile = new WidgetTile(id, xLoc, yLoc, title, appname, pkgname,
					iconuri, tileType, true);
			break;
		case (WIDGET_HUB_FULL):
			theTile = new WidgetHub(id, xLoc, yLoc, title, appname, pkgname, iconuri, tileType, true);
			break;
			
		case (FOLDER_TILE):
			theTile = new FolderTile(id, xLoc, yLoc, 0, title, appname,
					pkgname, iconuri, tileType);
			break;
		case (WEBVIEW_TILE):
			// Web tiles keep their URL in the appname column, as createNewWebpageTile stores it;
			// the stored title is not passed to WebTile or WebHub.
			theTile = new WebTile(null, id, xLoc, yLoc, appname, pkgname, iconuri, tileType);
			break;
		case (WEBVIEW_HUB):
			theTile = new WebHub(id, xLoc, yLoc, appname, pkgname, iconuri, true, WEBVIEW_HUB);
			break;
		case (WEBVIEW_VHUB):
			theTile = new WebVHub(id, xLoc, yLoc, title, appname, pkgname, iconuri, tileType);
			break;
		case (MAIL_TILE):
			theTile = new MailTile(id, xLoc, yLoc, title, appname, pkgname, iconuri, tileType);
			break;
		case (CONTACT_TILE):
			theTile = new ContactTile(id, xLoc, yLoc, title, appname, tileType);
			break;
		case (WELCOME_TILE):
			theTile = new WelcomeTile(id, xLoc, yLoc, title, tileType);
			break;
		case (PICTURE_HUB):
			theTile = new PictureHub(id, xLoc, yLoc, title, appname, pkgname, tileType);
			break;
		}

		theTile.landscape = isLandscape;

		return theTile;
	}

	/**
	 * Appends the current orientation's tiles to the caller's list. If the list is still empty, a
	 * welcome row is inserted and the query runs again. insertIcon flags that row with the current
	 * orientation, so it lands in the range that is read back. Rows that exist but all fail to
	 * build also leave the list empty, so a welcome row is added beside them.
	 */
	public void loadTilesFromDb(TestView mainView, List<BaseTile> tiles) {

		queryTiles(mainView, tiles);

		if (tiles.size() == 0) {
			createDefaultSet();
			queryTiles(mainView, tiles);
		}
	}

	/**
	 * Inserts a row and builds the matching view-bound tile for a chosen app. Mode "appicon" picks
	 * the kind from tileHubTypeOpts. Otherwise size "hub" or "verticalhub" picks a hub shape, and
	 * any other size falls back to tileHubTypeOpts. Each branch inserts first and uses the
	 * returned row id as the tile id. mode must be non-null, since equals is called on it.
	 */
	public BaseTile newTile(TestView mainView, int xLoc, int yLoc, int icon,
			String aTitle, String appname, String pkgname, String iconuri,
			String mode, String size, String tileHubTypeOpts,
			long[] initialCalendars, int forcedColor) {

		BaseTile newTile = null;
		long key = 0;

		if (mode.equals("appicon")) {
			if ("phone".equals(tileHubTypeOpts)) {

				// Special kinds in appicon mode store the literal "[appicon]" as their icon URI
				// and stock icon 0, while the tile object gets the caller's iconuri.
				key = insertIcon(xLoc, yLoc, aTitle, 0, PHONE_TILE, appname,
						pkgname, "[appicon]");
				newTile = new PhoneTile(mainView, (int) key, xLoc, yLoc, null,
						aTitle, appname, pkgname, iconuri, PHONE_TILE)
						.initWithColor(context, forcedColor);
			}

			else if ("sms".equals(tileHubTypeOpts)) {

				key = insertIcon(xLoc, yLoc, aTitle, 0, SMS_TILE, appname,
						pkgname, "[appicon]");
				newTile = new SMSTile(mainView, (int) key, xLoc, yLoc, null,
						aTitle, appname, pkgname, iconuri, SMS_TILE)
						.initWithColor(context, forcedColor);

			} else if ("gmail".equals(tileHubTypeOpts)) {
				key = insertIcon(xLoc, yLoc, aTitle, 0, GMAIL_TILE, appname,
						pkgname, "[appicon]");

				try {
					// The fallback SimpleTile keeps the GMAIL_TILE kind but skips initWithColor,
					// so forcedColor is not applied to it.
					newTile = new GMailTile(mainView, (int) key, xLoc, yLoc,
							null, aTitle, appname, pkgname, iconuri, GMAIL_TILE)
							.initWithColor(context, forcedColor);
				} catch (Exception e) {
					newTile = new SimpleTile(mainView, (int) key, xLoc, yLoc,
							null, aTitle, appname, pkgname, iconuri, GMAIL_TILE);
				}

			} else if ("contacts".equals(tileHubTypeOpts)) {

				key = insertIcon(xLoc, yLoc, aTitle, 0, CONTACTS_TILE, appname,
						pkgname, "[appicon]");
				newTile = new FlippingContactsTile(mainView, (int) key, xLoc,
						yLoc, aTitle, appname, pkgname, CONTACTS_TILE)
						.initWithColor(context, forcedColor);

			} else {

				key = insertIcon(xLoc, yLoc, aTitle, icon, PLAIN_TILE, appname,
						pkgname, iconuri);
				newTile = new SimpleTile(mainView, (int) key, xLoc, yLoc, null,
						aTitle, appname, pkgname, iconuri, PLAIN_TILE)
						.initWithColor(context, forcedColor);
			}
		} else if ("hub".equals(size)) {

			// Non-null calendar ids make a calendar hub; the tile row is inserted first so its id
			// can key the calendar rows.
			if (initialCalendars != null) {
				key = insertIcon(xLoc, yLoc, aTitle, 0, CALENDAR_TILE, appname,
						pkgname, iconuri);
				createCalendar((int) key, initialCalendars);

				newTile = new CalendarTile(mainView, (int) key, xLoc, yLoc,
						aTitle, appname, pkgname, iconuri, CALENDAR_TILE)
						.initWithColor(context, forcedColor);

			} else if ("barlesshub".equals(tileHubTypeOpts)) {
				key = insertIcon(xLoc, yLoc, aTitle, icon, BARLESS_HUB,
						appname, pkgname, iconuri);
				// The hub object is built with stock icon 0, while the row stores the caller's
				// icon.
				newTile = new Hub(mainView, (int) key, xLoc, yLoc, 0, aTitle,
						appname, pkgname, iconuri, true, BARLESS_HUB)
						.initWithColor(context, forcedColor);
			} else {
				key = insertIcon(xLoc, yLoc, aTitle, icon, GENERIC_HUB,
						appname, pkgname, iconuri);
				newTile = new Hub(mainView, (int) key, xLoc, yLoc, 0, aTitle,
						appname, pkgname, iconuri, GENERIC_HUB)
						.initWithColor(context, forcedColor);
			}
		} else if ("verticalhub".equals(size)) {

			key = insertIcon(xLoc, yLoc, aTitle, icon, VERTICAL_HUB, appname,
					pkgname, iconuri);
			newTile = new VerticalHub(mainView, (int) key, xLoc, yLoc, aTitle,
					appname, pkgname, iconuri, VERTICAL_HUB)
					.initWithColor(context, forcedColor);
		} else if ("phone".equals(tileHubTypeOpts)) {

			// Outside appicon mode, the special kinds use the constructors without the null bitmap
			// argument and store the caller's iconuri.
			key = insertIcon(xLoc, yLoc, aTitle, 0, PHONE_TILE, appname,
					pkgname, iconuri);
			newTile = new PhoneTile(mainView, (int) key, xLoc, yLoc, aTitle,
					appname, pkgname, iconuri, PHONE_TILE)
					.initWithColor(context, forcedColor);

		} else if ("sms".equals(tileHubTypeOpts)) {

			key = insertIcon(xLoc, yLoc, aTitle, 0, SMS_TILE, appname, pkgname,
					iconuri);
			newTile = new SMSTile(mainView, (int) key, xLoc, yLoc, aTitle,
					appname, pkgname, iconuri, SMS_TILE)
					.initWithColor(context, forcedColor);

		} else if ("gmail".equals(tileHubTypeOpts)) {

			key = insertIcon(xLoc, yLoc, aTitle, 0, GMAIL_TILE, appname,
					pkgname, iconuri);
			try {
				newTile = new GMailTile(mainView, (int) key, xLoc, yLoc,
						aTitle, appname, pkgname, iconuri, GMAIL_TILE)
						.initWithColor(context, forcedColor);
			} catch (Exception e) {
				newTile = new SimpleTile(mainView, (int) key, xLoc, yLoc, null,
						aTitle, appname, pkgname, iconuri, GMAIL_TILE);
			}

		} else if ("contacts".equals(tileHubTypeOpts)) {

			key = insertIcon(xLoc, yLoc, aTitle, 0, CONTACTS_TILE, appname,
					pkgname, iconuri);
			newTile = new FlippingContactsTile(mainView, (int) key, xLoc, yLoc,
					aTitle, appname, pkgname, CONTACTS_TILE)
					.initWithColor(context, forcedColor);

		} else if ("bitmap".equals(tileHubTypeOpts)) {

			key = insertIcon(xLoc, yLoc, aTitle, icon, BITMAP_TILE, appname,
					pkgname, iconuri);
			newTile = new BitmapTile(mainView, (int) key, xLoc, yLoc, aTitle,
					appname, pkgname, iconuri, BITMAP_TILE)
					.initWithColor(context, forcedColor);

		} else {

			// Any combination not matched above becomes a plain tile with the given stock icon.
			key = insertIcon(xLoc, yLoc, aTitle, icon, PLAIN_TILE, appname,
					pkgname, iconuri);
			newTile = new SimpleTile(mainView, (int) key, xLoc, yLoc, null,
					aTitle, appname, pkgname, iconuri, PLAIN_TILE)
					.initWithColor(context, forcedColor);
		}

		return newTile;
	}

	/**
	 * Seeds the current orientation with one welcome tile at the top-left cell; empty strings fill
	 * the app, package and icon columns.
	 */
	public void createDefaultSet() {
		insertIcon(0, 0, "Welcome!", 0, WELCOME_TILE, "", "", "");
	}
	
	/**
	 * Builds a portrait set two columns wide, or hands off to createLandscapeSet in landscape. x
	 * wraps to 0 and y advances once x passes 1. With every app found, the result is phone (0,0),
	 * SMS (1,0), browser (0,1), music hub (0,2), market (0,3), contacts (1,3) and video hub (0,4).
	 */
	public void createDefaultSetOld() {

		locateSystemApps();

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			createLandscapeSet();
			return;
		}

		int x = 0;
		int y = 0;

		String tilename;
		if (appPhone != null) {
			tilename = "";
			insertIcon(x, y, tilename, 0, PHONE_TILE, appPhone, pkgPhone,
					"file:///android_asset/myicons/Phone.png");
			x++;
		}
		if (appSms != null) {
			tilename = "";
			insertIcon(x, y, tilename, 0, SMS_TILE, appSms, pkgSms,
					"file:///android_asset/myicons/Text.png");
			x++;

			if (x > 1) {
				x = 0;
				y++;
			}
		}

		tilename = context.getResources().getString(R.string.tileInternet);
		insertIcon(x, y, tilename, 0, PLAIN_TILE,
				"com.android.browser.BrowserActivity", "com.android.browser",
				"file:///android_asset/myicons/Chrome.png");
		x++;

		if (x > 1) {
			x = 0;
			y++;
		}

		// A hub needs a whole row, so a half-filled row is closed before the music hub.
		if (x > 0) {
			x = 0;
			y++;
		}

		if (appMusic != null) {
			tilename = context.getResources().getString(R.string.tileMusic);
			insertIcon(x, y, tilename, 0, MUSIC_HUB, appMusic, pkgMusic,
					"file:///android_asset/myicons/Music2x1.png");
			// The music hub fills its row, so only y moves.
			y++;
		}

		tilename = context.getResources().getString(R.string.tileMarket);
		insertIcon(x, y, tilename, 0, PLAIN_TILE,
				"com.android.vending.AssetBrowserActivity",
				"com.android.vending",
				"file:///android_asset/myicons/Market.png");
		x++;

		if (x > 1) {
			x = 0;
			y++;
		}

		if (appContacts != null) {
			tilename = context.getResources().getString(R.string.tileContacts);
			insertIcon(x, y, tilename, 0, PLAIN_TILE, appContacts, pkgContacts,
					"file:///android_asset/myicons/Contacts.png");
			x = 0;
			y++;
		} else {
			if (x == 1) {
				x = 0;
				y++;
			}
		}

		if (appVideo != null) {
			tilename = context.getResources().getString(R.string.tileVideos);
			insertIcon(x, y, tilename, 0, VIDEO_HUB, appVideo, pkgVideo,
					"file:///android_asset/myicons/Videos2x1.png");
		}
	}

	/**
	 * Fills columns two cells tall, moving x on when y passes 1. With every app found: phone
	 * (0,0), SMS (0,1), browser (1,0), music hub (2,0), market (2,1), contacts (3,1), video hub
	 * (4,0), and a vertical hub at (6,0) that reuses the video app with a bonus icon.
	 */
	private void createLandscapeSet() {

		int x = 0;
		int y = 0;

		String tilename;
		if (appPhone != null) {
			tilename = "";
			insertIcon(x, y, tilename, 0, PHONE_TILE, appPhone, pkgPhone,
					"file:///android_asset/myicons/Phone.png");
			y++;
		}
		if (appSms != null) {
			tilename = "";
			insertIcon(x, y, tilename, 0, SMS_TILE, appSms, pkgSms,
					"file:///android_asset/myicons/Text.png");
			y++;

			if (y > 1) {
				y = 0;
				x++;
			}
		}

		tilename = context.getResources().getString(R.string.tileInternet);
		insertIcon(x, y, tilename, 0, PLAIN_TILE,
				"com.android.browser.BrowserActivity", "com.android.browser",
				"file:///android_asset/myicons/Chrome.png");
		// The browser ends its column early, so the music hub starts at the top of the next
		// column.
		y = 0;
		x++;

		if (appMusic != null) {
			tilename = context.getResources().getString(R.string.tileMusic);
			insertIcon(x, y, tilename, 0, MUSIC_HUB, appMusic, pkgMusic,
					"file:///android_asset/myicons/Music2x1.png");
			
			Log.i(TAG, "music tile created at "+x+" "+y);
			y++;
		}

		tilename = context.getResources().getString(R.string.tileMarket);
		insertIcon(x, y, tilename, 0, PLAIN_TILE,
				"com.android.vending.AssetBrowserActivity",
				"com.android.vending",
				"file:///android_asset/myicons/Market.png");
		x++;

		if (appContacts != null) {
			tilename = context.getResources().getString(R.string.tileContacts);
			insertIcon(x, y, tilename, 0, PLAIN_TILE, appContacts, pkgContacts,
					"file:///android_asset/myicons/Contacts.png");
			y = 0;
			x++;
		} else {
			x++;
			y = 0;
		}

		if (appVideo != null) {
			tilename = context.getResources().getString(R.string.tileVideos);
			insertIcon(x, y, tilename, 0, VIDEO_HUB, appVideo, pkgVideo,
					"file:///android_asset/myicons/Videos2x1.png");
			y = 0;
			// x moves by two because the video hub spans two cells across.
			x += 2;
			insertIcon(x, y, "", 0, VERTICAL_HUB, appVideo, pkgVideo, "file:///android_asset/bonus/Facebook1x2.png");
		}
	}

	/**
	 * Removes only the tiles row and the tile's color file; calendar and widget rows are cleared
	 * by removeCalendar and deleteWidgetInfo. A missing color file is ignored.
	 */
	public void deleteTile(int tileId) {
		db.delete("tiles", "id=?", new String[] { Integer.toString(tileId) });
		try {
			context.deleteFile("tilecolor_"+tileId);
		} catch (Exception e) {	}
	}

	/**
	 * Tags the new row with the orientation the device is in now, so the tile joins the layout on
	 * screen. Returns the row id from SQLiteDatabase.insert, which is -1 on failure.
	 */
	public long insertIcon(int x, int y, String title, int icon, int type,
			String appname, String pkgname, String uri) {
		return insertIconInternal(x, y, title, icon, type, appname, pkgname,
				uri,
				context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * The explicit landscape argument lets the wizard seed both layouts whatever the current
	 * orientation. A null title is stored as an empty string.
	 */
	private long insertIconInternal(int x, int y, CharSequence title, int icon,
			int type, String appname, String pkgname, String uri,
			boolean landscape) {
		// 256 is the landscape bit that the layout query ranges and ORIENTATION_MASK rely on.
		int orientationFlags = landscape ? 256
				: FLAG_ORIENTATION_PORTRAIT;
		Log.i(TAG, "INSERTING NEW TILE AT "+x+","+y+" WITH ORIFLAG "+orientationFlags+" (0 / 256)");
		ContentValues values = new ContentValues();
		values.put("x", x);
		values.put("y", y);
		values.put("title", title == null ? "" : title.toString());
		values.put("stockicon", icon);
		values.put("tiletype", type | orientationFlags);
		values.put("appname", appname);
		values.put("pkgname", pkgname);
		values.put("iconuri", uri);

		return db.insert("tiles", null, values);
	}

	/**
	 * Writes every tile's grid position in one transaction. If an update throws SQLiteException,
	 * the error is logged and endTransaction rolls back all the position writes, because the
	 * transaction was never marked successful. One ContentValues object is reused and cleared for
	 * each tile.
	 */
	public void updateTileLocations(List<BaseTile> allTiles) {
		ContentValues values = new ContentValues();
		try {

			db.beginTransaction();
			for (BaseTile t : allTiles) {
				values.clear();
				values.put("x", t.xLoc);
				values.put("y", t.yLoc);
				db.update("tiles", values, "id=?",
						new String[] { Integer.toString(t.getId()) });
			}
			db.setTransactionSuccessful();

		} catch (SQLiteException sqle) {

			Log.e(TAG, "error while updating values", sqle);

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the current orientation's rows ordered by row and then column, or null once the
	 * database is closed; the caller must close the cursor.
	 */
	public Cursor getTileCursor() {

		Cursor result = null;

		if (db.isOpen()) {

			int orientationFlag = context.getResources().getConfiguration().orientation;

			// Anything other than portrait reads the landscape layout
			boolean local_landscape = orientationFlag == Configuration.ORIENTATION_PORTRAIT ? false
					: true;

			// Portrait rows hold 0 to 255 in tiletype and landscape rows 256 to 511, which are the
			// bounds set here.
			String lowerOri = "0";
			String upperOri = Integer.toString(256 - 1);
			if (local_landscape) {
				lowerOri = Integer.toString(256 - 1 + 1);
				upperOri = Integer.toString(512 - 1);
			}

			result = db.query(
					"tiles",
					new String[] { "id", "x", "y", "tiletype", "title",
							"stockicon", "appname", "pkgname", "iconuri" },
							"tiletype>=? and tiletype<=?",
							new String[] { lowerOri, upperOri }, null, null, "y,x", null);
		}

		return result;
	}

	/**
	 * Reads one row by id in either orientation; unlike the range queries, it does not check that
	 * the database is open.
	 */
	public Cursor getTileCursorForTile(int id) {

		return db.query(
				"tiles",
				new String[] { "id", "x", "y", "tiletype", "title",
						"stockicon", "appname", "pkgname", "iconuri" },
						"id=?", new String[] { Integer.toString(id) }, null, null, "y,x",
						null);
	}

	/**
	 * Portrait layout only, whatever the current orientation; null when the database is closed.
	 */
	public Cursor getPortraitTileCursor() {

		Cursor result = null;

		if (db.isOpen()) {

			String lowerOri = Integer.toString(0);
			String upperOri = Integer.toString(256 - 1);

			result = db.query(
					"tiles",
					new String[] { "id", "x", "y", "tiletype", "title",
							"stockicon", "appname", "pkgname", "iconuri" },
							"tiletype>=? and tiletype<=?",
							new String[] { lowerOri, upperOri }, null, null, "y,x", null);
		}

		return result;
	}

	/**
	 * Landscape layout only, whatever the current orientation; null when the database is closed.
	 */
	public Cursor getLandscapeTileCursor() {

		Cursor result = null;

		if (db.isOpen()) {
			String lowerOri = Integer.toString(256 - 1 + 1);
			String upperOri = Integer.toString(512 - 1);

			result = db.query(
					"tiles",
					new String[] { "id", "x", "y", "tiletype", "title",
							"stockicon", "appname", "pkgname", "iconuri" },
							"tiletype>=? and tiletype<=?",
							new String[] { lowerOri, upperOri }, null, null, "y,x", null);
		}

		return result;
	}

	/**
	 * Counts rows of both orientations, so the result is false when only the other layout has
	 * tiles. A null cursor counts as empty.
	 */
	public boolean isEmpty() {
		Cursor c = db.query(
				"tiles",
				new String[] { "id" }, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
		int count = 0;
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		if (count == 0)
			return true;
		return false;
	}

	/**
	 * Builds each row with createTile and appends the non-null results in cursor order, top row
	 * first. A row that throws is logged and skipped, so one bad tile does not stop the load. The
	 * build time of each tile is logged.
	 */
	private void queryTiles(TestView mainView, List<BaseTile> tiles) {
		Cursor c = getTileCursor();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					try {
						long start = System.currentTimeMillis();
						BaseTile t = createTile(mainView, c);
						long end = System.currentTimeMillis();
						if (t != null) {
							Log.i(TAG, "tile " + t.getId() + " " + t.titleText
									+ " :" + (end - start) + " ms");
							tiles.add(t);
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception during tile load", e);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Deletes every tile row of both orientations; calendar and widget rows and per-tile files
	 * remain.
	 */
	public void clearTiles() {
		db.delete("tiles", null, null);
	}

	/**
	 * Deletes only the rows whose tiletype carries the landscape bit.
	 */
	public void clearLandscapeTiles() {
		db.delete("tiles", "tiletype>=? and tiletype<=?", new String[] {
				Integer.toString(256 - 1 + 1), Integer.toString(512 - 1) });
	}

	/**
	 * Also drops the cached settings and status bar policy, so both are read again after the next
	 * getInstance reopens the database. Other methods need that getInstance call first.
	 */
	public void closeDb() {
		Log.i(TAG, "closed db.");
		try {
			db.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to close db", e);
		}
		db = null;
		_cachedSettings = null;
		policy = null;
	}
	
	/**
	 * Returns the calendar ids linked to a tile in cursor order, or an empty array, never null,
	 * when there are none.
	 */
	public long[] getCalendarIdsForTile(int tileId) {

		long result[] = null;

		Cursor c = db.query(
				"calendar", 
				new String[] { "tile_id", "calendar_id" },
			"tile_id=?", 
				new String[] { Integer.toString(tileId) }, 
				null, 
				null, 
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				int count = c.getCount();
				result = new long[count];

				int idx = 0;
				do {
					result[idx++] = c.getLong(c.getColumnIndex("calendar_id"));
				} while (c.moveToNext());
			}
			c.close();
		}

		if (result == null) {
			result = new long[0];
		}

		return result;
	}

	/**
	 * Deletes every calendar link for the tile.
	 */
	public void removeCalendar(int tileId) {
		db.delete("calendar", "tile_id=?",
				new String[] { Integer.toString(tileId) });
	}

	/**
	 * Adds one calendar row per id; a null or empty array adds nothing, and repeated ids are
	 * inserted as separate rows.
	 */
	public void createCalendar(int tileId, long[] calendars) {
		if (calendars == null || calendars.length == 0) {
			return;
		}

		for (long calendarId : calendars) {
			ContentValues row = new ContentValues();
			row.put("tile_id", tileId);
			row.put("calendar_id", calendarId);
			db.insert("calendar", null, row);
		}
	}

	/**
	 * Drawer column counts used when the config file cannot be read: 3 in portrait and 6 in
	 * landscape.
	 */
	private static final int DEFAULT_DRAWER_COLUMNS_LS = 6;
	private static final int DEFAULT_DRAWER_COLUMNS = 3;

	/**
	 * Returns the cached settings, or builds them from the drawer config file, the settings1 table
	 * and the animSpeed file. The new object is cached before the table is read, so the cache
	 * holds whatever was filled even if reading stops part way. If the query throws
	 * SQLiteException, the three later columns are added and the read is retried through
	 * getSettings1Internal, which replaces the cache.
	 */
	public Settings1 getSettings1() {

		if (_cachedSettings != null) {
			return _cachedSettings;
		}
		
		Settings1 s = new Settings1();
		_cachedSettings = s;
		ObjectInputStream ois = null;
		
		try {
			try {
				// Any failure, including a missing file or a short read, falls back to both
				// defaults, which overwrite a first int that was already read.
				ois = new ObjectInputStream(
						context.openFileInput(DRAWERCONFIG_FILENAME));
				s.drawerColumnCount = ois.readInt();
				s.drawerColumnCountLscape = ois.readInt();
			} catch (Exception ex) {
				s.drawerColumnCount = DEFAULT_DRAWER_COLUMNS;
				s.drawerColumnCountLscape = DEFAULT_DRAWER_COLUMNS_LS;
			}
		} finally {
			if (ois != null) {
				try { 
					ois.close(); 
				} catch (Exception ex) { } 
			}			
		}

		try {
			Cursor c = 
					db.query("settings1", 
					new String[] { "background", "theme", "notifys", "anim",
							"statusbar", "id", "drawer_type", "rotation", "overscroll" }, null,
					null, null, null, null);

			if (c != null) {
				// Each row is applied in turn, so with several rows the last one wins;
				// saveSettings updates only id 1.
				if (c.moveToFirst()) {
					do {

						s.background = c
								.getString(c.getColumnIndex("background"));
						
						// The wallpaper keyword selects the system wallpaper; any other value
						// stays in background as given.
						if (BACKGROUND_WALLPAPER.equals(s.background)) {
							s.useSystemWallpaper = true;
						} else {
							s.useSystemWallpaper = false;
						}
						
						s.theme = c.getInt(c.getColumnIndex("theme"));
						s.showNotifys = c.getString(c.getColumnIndex("notifys"));
						s.animation = c.getString(c.getColumnIndex("anim"));

						String sbar = c
								.getString(c.getColumnIndex("statusbar"));
						
						// statusbar holds either a decimal flag set or a keyword. Example: "on"
						// fails to parse, becomes STATUSBAR_VISIBLE and gives statusBarHidden
						// false; "off" or any other unparsable text becomes STATUSBAR_HIDDEN. A
						// parsed number is used as is, and each setting below tests its own bit.
						int flags = 0;
						try {
							// A new type of flags!
							flags = Integer.parseInt(sbar);
						} catch (Exception ex) {
							// Old style
							if (STATUSBAR_ON.equals(sbar)) {
								flags = TestView.STATUSBAR_VISIBLE;
							} else {
								flags = TestView.STATUSBAR_HIDDEN;
							}
						}

						// When neither visibility bit is set, statusBarHidden keeps the value a
						// new Settings1 starts with.
						if ((flags & TestView.STATUSBAR_VISIBLE) == TestView.STATUSBAR_VISIBLE) {
							s.statusBarHidden = false;
						}
						if ((flags & TestView.STATUSBAR_HIDDEN) == TestView.STATUSBAR_HIDDEN) {
							s.statusBarHidden = true;
						}
						s.wp7Statusbar = (flags & TestView.STATUSBAR_WP7) == TestView.STATUSBAR_WP7;
						s.transparentBar = (flags & TestView.STATUSBAR_WP7TRANS) == TestView.STATUSBAR_WP7TRANS;
						s.blackIcons = (flags & TestView.STATUSBAR_BLACKICONS) == TestView.STATUSBAR_BLACKICONS;
						s.animateHomeKey = (flags & TestView.ANIMATE_HOMEKEY) == TestView.ANIMATE_HOMEKEY;
						s.appdrawerStatusbar = (flags & TestView.APPDRAWER_STATUSBAR) == TestView.APPDRAWER_STATUSBAR;
						s.lockLayout = (flags & TestView.LOCK_LAYOUT) == TestView.LOCK_LAYOUT;
						s.wp7ShowCharge = (flags & TestView.STATUSBAR_SHOWCHARGE) == TestView.STATUSBAR_SHOWCHARGE;
						s.animateScroll = (flags & TestView.ANIMATE_SCROLL) == TestView.ANIMATE_SCROLL;
						s.blackDrawerText = (flags & TestView.DRAWERTEXT_BLACK) == TestView.DRAWERTEXT_BLACK;
						s.staticBackground = (flags & TestView.IMMOVABLE_BACKGROUND) == TestView.IMMOVABLE_BACKGROUND;
						s.wp7Marginal = (flags & TestView.WP7_MARGINAL) == TestView.WP7_MARGINAL;
						s.disableJumpchars = (flags & TestView.DISABLE_JUMPCHARS) == TestView.DISABLE_JUMPCHARS;
						// Bit 14 is stored inverted: a set bit turns popup folders off, so a flag
						// set without bit 14 reads as enabled.
						s.enablePopupFolder = !((flags & (1 << 14)) == 1 << 14);
						s.disableIcons = (flags & TestView.DISABLE_APP_ICONS) == TestView.DISABLE_APP_ICONS;
						s.closeFolders = (flags & TestView.CLOSE_FOLDERS) == TestView.CLOSE_FOLDERS;
						// Bits 17 and 20 are tested by literal shifts rather than named constants,
						// and they must match the same shifts in saveSettings.
						s.useSmallerTiles = (flags & (1 << 17)) == 1 << 17;
						s.tutorialExecuted = (flags & TestView.TUTORIAL_DONE) == TestView.TUTORIAL_DONE;
						s.useSystemFont = (flags & TestView.USE_SYSFONT) == TestView.USE_SYSFONT;
						s.rotation = (flags & (1 << 20)) == 1 << 20;
						s.noAppDrawerTiles = (flags & TestView.NO_APPDRAWER_TILES) == TestView.NO_APPDRAWER_TILES;
						s.hideSearch = (flags & TestView.HIDE_SEARCH) == TestView.HIDE_SEARCH;

						s.drawerType = c.getInt(c.getColumnIndex("drawer_type"));
						// rotation and overscroll are integer columns where any value above zero
						// means on.
						s.allowOrientation = c.getInt(c.getColumnIndex("rotation")) > 0;
						s.overscroll = c.getInt(c.getColumnIndex("overscroll")) > 0;
						// The animation speed comes from its own file, not from the table, and is
						// read again for each row.
						s.animationSpeed = readAnimationSpeed();
						
					} while (c.moveToNext());
				}
				c.close();
			}

		} catch (SQLiteException ex) {
			try {
				db.execSQL("alter table settings1 add column drawer_type integer");
			} catch (Exception ex2) {
			}
			try {
				db.execSQL("alter table settings1 add column rotation integer");
			} catch (Exception ex2) {
			}
			try {
				db.execSQL("alter table settings1 add column overscroll integer");
			} catch (Exception ex2) { }
			
			s = getSettings1Internal();
		}

		return s;
	}

	/**
	 * Second attempt after the schema update. It reads the same sources as getSettings1 apart from
	 * the wallpaper check. If the query still throws, the fields get fixed values instead of an
	 * error, and those values stay cached.
	 */
	private Settings1 getSettings1Internal() {

		Settings1 s = new Settings1();
		_cachedSettings = s;
		ObjectInputStream ois = null;
		
		try {
			try {
				ois = new ObjectInputStream(
						context.openFileInput(DRAWERCONFIG_FILENAME));
				s.drawerColumnCount = ois.readInt();
				s.drawerColumnCountLscape = ois.readInt();
			} catch (Exception ex) {
				s.drawerColumnCount = DEFAULT_DRAWER_COLUMNS;
				s.drawerColumnCountLscape = DEFAULT_DRAWER_COLUMNS_LS;
			}
		} finally {
			if (ois != null) {
				try { 
					ois.close(); 
				} catch (Exception ex) { } 
			}			
		}

		try {
			Cursor c = 
					db.query("settings1", 
					new String[] { "background", "theme", "notifys", "anim",
							"statusbar", "id", "drawer_type", "rotation", "overscroll" }, null,
					null, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {

						s.background = c
								.getString(c.getColumnIndex("background"));
						s.theme = c.getInt(c.getColumnIndex("theme"));
						s.showNotifys = c.getString(c.getColumnIndex("notifys"));
						s.animation = c.getString(c.getColumnIndex("anim"));

						String sbar = c
								.getString(c.getColumnIndex("statusbar"));
						
						int flags = 0;
						try {
							// A new type of flags!
							flags = Integer.parseInt(sbar);
						} catch (Exception ex) {
							// Old style
							if (STATUSBAR_ON.equals(sbar)) {
								flags = TestView.STATUSBAR_VISIBLE;
							} else {
								flags = TestView.STATUSBAR_HIDDEN;
							}
						}

						if ((flags & TestView.STATUSBAR_VISIBLE) == TestView.STATUSBAR_VISIBLE) {
							s.statusBarHidden = false;
						}
						if ((flags & TestView.STATUSBAR_HIDDEN) == TestView.STATUSBAR_HIDDEN) {
							s.statusBarHidden = true;
						}
						s.wp7Statusbar = (flags & TestView.STATUSBAR_WP7) == TestView.STATUSBAR_WP7;
						s.transparentBar = (flags & TestView.STATUSBAR_WP7TRANS) == TestView.STATUSBAR_WP7TRANS;
						s.blackIcons = (flags & TestView.STATUSBAR_BLACKICONS) == TestView.STATUSBAR_BLACKICONS;
						s.animateHomeKey = (flags & TestView.ANIMATE_HOMEKEY) == TestView.ANIMATE_HOMEKEY;
						s.appdrawerStatusbar = (flags & TestView.APPDRAWER_STATUSBAR) == TestView.APPDRAWER_STATUSBAR;
						s.lockLayout = (flags & TestView.LOCK_LAYOUT) == TestView.LOCK_LAYOUT;
						s.wp7ShowCharge = (flags & TestView.STATUSBAR_SHOWCHARGE) == TestView.STATUSBAR_SHOWCHARGE;
						s.animateScroll = (flags & TestView.ANIMATE_SCROLL) == TestView.ANIMATE_SCROLL;
						s.blackDrawerText = (flags & TestView.DRAWERTEXT_BLACK) == TestView.DRAWERTEXT_BLACK;
						s.staticBackground = (flags & TestView.IMMOVABLE_BACKGROUND) == TestView.IMMOVABLE_BACKGROUND;
						s.wp7Marginal = (flags & TestView.WP7_MARGINAL) == TestView.WP7_MARGINAL;
						s.disableJumpchars = (flags & TestView.DISABLE_JUMPCHARS) == TestView.DISABLE_JUMPCHARS;
						s.disableIcons = (flags & TestView.DISABLE_APP_ICONS) == TestView.DISABLE_APP_ICONS;
						s.enablePopupFolder = !((flags & (1 << 14)) == 1 << 14);
						s.closeFolders = (flags & TestView.CLOSE_FOLDERS) == TestView.CLOSE_FOLDERS;
						s.useSmallerTiles = (flags & (1 << 17)) == 1 << 17;
						s.tutorialExecuted = (flags & TestView.TUTORIAL_DONE) == TestView.TUTORIAL_DONE;
						s.useSystemFont = (flags & TestView.USE_SYSFONT) == TestView.USE_SYSFONT;
						s.rotation = (flags & (1 << 20)) == 1 << 20;
						s.noAppDrawerTiles = (flags & TestView.NO_APPDRAWER_TILES) == TestView.NO_APPDRAWER_TILES;
						s.hideSearch = (flags & TestView.HIDE_SEARCH) == TestView.HIDE_SEARCH;
						s.drawerType = c.getInt(c.getColumnIndex("drawer_type"));
						s.allowOrientation = c.getInt(c.getColumnIndex("rotation")) > 0;
						s.overscroll = c.getInt(c.getColumnIndex("overscroll")) > 0;
						s.animationSpeed = readAnimationSpeed();
						
					} while (c.moveToNext());
				}
				c.close();
			}

		} catch (SQLiteException ex) {
			Log.e(TAG, "failed still..", ex);

			// Values used while the settings table cannot be read; they are not written back to
			// the table.
			s.rotation = false;
			s.background = "#FF000000";
			s.theme = -7879885;
			s.animation = "fly";
			s.showNotifys = "yes";
			s.statusBarHidden = false;
			s.wp7Statusbar = false;
			s.wp7Marginal = true;
			s.transparentBar = false;
			s.staticBackground = false;
			s.animationSpeed = 300;
			s.disableJumpchars = false;
			s.disableIcons = false;
			s.closeFolders = true;
			s.useSmallerTiles = true;
			s.tutorialExecuted = false;
			s.useSystemFont = false;
			s.noAppDrawerTiles = false;
			s.hideSearch = false;
			
			s.drawerColumnCount = DEFAULT_DRAWER_COLUMNS;
			s.drawerColumnCountLscape = DEFAULT_DRAWER_COLUMNS_LS;
		}

		return s;
	}

	/**
	 * Packs the boolean options into one integer saved as a string in the statusbar column and
	 * updates row id 1. It then writes the animation speed and the drawer column counts to their
	 * files. The cache is cleared first, so the next getSettings1 reads the saved values back.
	 * File write errors are ignored.
	 */
	public void saveSettings(Settings1 settings) {
		_cachedSettings = null;
		
		ContentValues c = new ContentValues();

		c.put("background", settings.background);
		c.put("theme", settings.theme);
		c.put("notifys", settings.showNotifys);
		c.put("anim", settings.animation);

		int flag = 0;
		// Exactly one of the two visibility bits is written, so a saved set never needs the
		// keyword fallback and never leaves visibility unset.
		if (settings.statusBarHidden) {
			flag |= TestView.STATUSBAR_HIDDEN;
		} else {
			flag |= TestView.STATUSBAR_VISIBLE;
		}
		if (settings.wp7Statusbar) {
			flag |= TestView.STATUSBAR_WP7;
		}
		if (settings.transparentBar) {
			flag |= TestView.STATUSBAR_WP7TRANS;
		}
		if (settings.blackIcons) {
			flag |= TestView.STATUSBAR_BLACKICONS;
		}
		if (settings.animateHomeKey) {
			flag |= TestView.ANIMATE_HOMEKEY;
		}
		if (settings.appdrawerStatusbar) {
			flag |= TestView.APPDRAWER_STATUSBAR;
		}
		if (settings.lockLayout) {
			flag |= TestView.LOCK_LAYOUT;
		}
		if (settings.wp7ShowCharge) {
			flag |= TestView.STATUSBAR_SHOWCHARGE;
		}
		if (settings.animateScroll) {
			flag |= TestView.ANIMATE_SCROLL;
		}

		if (settings.blackDrawerText) {
			flag |= TestView.DRAWERTEXT_BLACK;
		}
		if (settings.staticBackground) {
			flag |= TestView.IMMOVABLE_BACKGROUND;
		}
		if (settings.wp7Marginal) {
			flag |= TestView.WP7_MARGINAL;
		}
		if (settings.disableJumpchars) {
			flag |= TestView.DISABLE_JUMPCHARS;
		}
		if (!settings.enablePopupFolder) { //negated on purpose
			flag |= 1 << 14;
		}
		if (settings.disableIcons) {
			flag |= TestView.DISABLE_APP_ICONS; 
		}
		if (settings.closeFolders) {
			flag |= TestView.CLOSE_FOLDERS; 
		}
		if (settings.useSmallerTiles) {
			flag |= 1 << 17; 
		}
		if (settings.tutorialExecuted) {
			flag |= TestView.TUTORIAL_DONE; 
		}
		if (settings.useSystemFont) {
			flag |= TestView.USE_SYSFONT; 
		}
		if (settings.rotation) {
			flag |= 1 << 20; 
		}
		if (settings.noAppDrawerTiles) {
			flag |= TestView.NO_APPDRAWER_TILES; 
		}
		if (settings.hideSearch) {
			flag |= TestView.HIDE_SEARCH; 
		}
		
		c.put("statusbar", Integer.toString(flag));
		c.put("drawer_type", settings.drawerType);
		c.put("rotation", settings.allowOrientation?1:0);
		c.put("overscroll", settings.overscroll?1:0);
		// Changes only the existing row with id 1; no row is inserted here.
		db.update("settings1", c, "id=1", null);

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(
					context.openFileOutput("animSpeed", Context.MODE_PRIVATE));
			oos.writeInt(settings.animationSpeed);
		} catch (Exception ex) {
		} finally {
			if (oos != null) {
				try {
					oos.close();
					oos = null;
				} catch (Exception e) {
				}
			}
		}
		
		try {
			oos = new ObjectOutputStream(
					context.openFileOutput(
							DRAWERCONFIG_FILENAME,
							Context.MODE_PRIVATE));
			oos.writeInt(settings.drawerColumnCount);
			oos.writeInt(settings.drawerColumnCountLscape);			
		} catch (Exception e) {
		} finally {
			if (oos != null) {
				try { oos.close(); } catch (Exception e) {}				
			}
		}
	}

	/**
	 * Reads one int from the animSpeed file; any failure, including a missing file, gives 300.
	 */
	private int readAnimationSpeed() {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(
					context.openFileInput("animSpeed"));
			return ois.readInt();
		} catch (Exception ex) {
			return 300;
		} finally {
			if (ois != null) {
				try { ois.close(); ois = null; } catch (Exception ex) { }				
			}
		}
	}

	/**
	 * Writes the tile's current title, icon URI and app names back to its row. For a known
	 * tileStyle it also changes the kind while keeping the orientation bit. A tile whose color
	 * equals the theme loses its color file; otherwise initWithColor runs again with the tile's
	 * color. Extra settings are always saved, and removeFaceCache also deletes the cached face
	 * image.
	 */
	public void modifyTile(BaseTile tileToEdit, int tileStyle,
			boolean removeFaceCache) {
		int type = -1;
		ContentValues values = new ContentValues();

		values.put("title", tileToEdit.titleText);
		values.put("iconuri", tileToEdit.getIconUri());
		values.put("appname", tileToEdit.getAppName());
		values.put("pkgname", tileToEdit.getPkgName());

		// Style 0 resets a tile to the plain form of its shape: a VerticalHub stays VERTICAL_HUB,
		// another Hub becomes GENERIC_HUB and anything else PLAIN_TILE. Styles 1 to 8 pick a kind
		// directly. Any other style, such as the -1 from updatePichub, leaves tiletype unchanged.
		switch (tileStyle) {
		case 0:
			if (tileToEdit instanceof VerticalHub) {
				type = LaunchDb.VERTICAL_HUB;
			} else if (tileToEdit instanceof Hub) {
				type = LaunchDb.GENERIC_HUB;
			} else {
				type = LaunchDb.PLAIN_TILE;
			}
			break;
		case 1:
			type = LaunchDb.BITMAP_TILE;
			break;
		case 2:
			type = LaunchDb.PHONE_TILE;
			break;
		case 3:
			type = LaunchDb.SMS_TILE;
			break;
		case 4:
			type = LaunchDb.GMAIL_TILE;
			break;
		case 5:
			type = LaunchDb.CONTACTS_TILE;
			break;
		case 6:
			type = CALENDAR_TILE;
			break;
		case 7:
			type = BARLESS_HUB;
			break;
		case 8:
			type = FOLDER_TILE;
			break;
		}

		if (type >= 0) {
			if (tileToEdit.landscape) {
				// 0x100 is the same landscape bit as 256 in insertIconInternal; without it, the
				// row would move to the portrait layout.
				type = type | 0x100;
			}
			values.put("tiletype", type);
		}

		db.update("tiles", values, "id=?",
				new String[] { Integer.toString(tileToEdit.getId()) });

		// getSettings1 may return the cached object, so the theme compared here is the one last
		// read or saved.
		Settings1 s = getSettings1();
		if (s.theme == tileToEdit.getColor()) {
			try {
				Log.d(TAG,"Tile modify, tile color resetting to "+s.theme+" from "+tileToEdit.getColor()+" tile "+tileToEdit.getId());
				context.deleteFile("tilecolor_"+tileToEdit.getId());
			} catch (Exception ex) {
			}
		} else {
			Log.d(TAG,"Tile modify, re-hash tile color "+tileToEdit.getColor()+" id "+tileToEdit.getId());
			tileToEdit.initWithColor(context, tileToEdit.getColor());
		}

		tileToEdit.saveExtraSettings(context);

		if (removeFaceCache) {
			context.deleteFile("tile_" + tileToEdit.getId() + ".png");
			tileToEdit.deleteFaceCaches(context);
		}
	}

	/**
	 * Wraps the text color in a Bundle under "textColor" and passes it to storeExtraVisuals with
	 * this class's context.
	 */
	public void modifyTileVisuals(BaseTile tileToEdit, int textColor) {
		Bundle b = new Bundle();
		b.putInt("textColor", textColor);
		tileToEdit.storeExtraVisuals(context, b);
	}

	/**
	 * Reads the "folders" file that saveFolders writes: a count followed by that many serialized
	 * FolderItem objects. Any failure ends the reading and returns the folders read so far, so a
	 * missing file gives an empty list.
	 */
	public List<FolderItem> loadFolders(Context c) {
		List<FolderItem> ret = new ArrayList<FolderItem>();

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(
					c.openFileInput("folders")));
			int folderCount = ois.readInt();
			for (int i = 0; i < folderCount; ++i) {
				FolderItem item = (FolderItem) ois.readObject();
				ret.add(item);
			}
		} catch (Exception ex) {
			// Do nothing
		} finally {
			if (ois != null) {
				try {
					ois.close();
					ois = null;
				} catch (Exception e) {
				}
			}
		}

		return ret;
	}

	/**
	 * The count written is the full list size, while entries marked isAddItem are skipped.
	 * loadFolders stops at the first object it cannot read and keeps the ones before it. Write
	 * errors are ignored.
	 */
	public void saveFolders(Context c, List<FolderItem> folders) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
					c.openFileOutput("folders",
							Context.MODE_PRIVATE)));
			oos.writeInt(folders.size());

			for (FolderItem folder : folders) {
				if (folder.isAddItem)
					continue;

				oos.writeObject(folder);
			}
		} catch (Exception ex) {
		} finally {
			if (oos != null) {
				try {
					oos.close();
					oos = null;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads the color, icon URL and title from the result intent's extras and inserts a
	 * FOLDER_TILE row with null app and package names. It then builds the FolderTile tied to
	 * folder.id and sets it up from the same intent. The extras must be present; a missing title
	 * becomes empty.
	 */
	public BaseTile createNewFolderTile(TestView mainView, Point point,
			FolderItem folder, Intent data) {
		int theColor = data.getExtras().getInt("tileColor");
		String bitmapIcon = data.getExtras().getString("iconUrl");
		String tileTitle = data.getExtras().getString("tileTitle");

		if (tileTitle == null) {
			tileTitle = "";
		}

		long key = insertIcon(point.x, point.y, tileTitle, 0, FOLDER_TILE,
				null, null, bitmapIcon);

		BaseTile newFolder = new FolderTile(mainView, (int) key,
				point.x, point.y, tileTitle, null, null, bitmapIcon,
				FOLDER_TILE, folder.id).initWithColor(context, theColor)
				.setupFolder(mainView.getContext(), data);
		return newFolder;
	}

	/**
	 * Inserts a MAIL_TILE row and builds the tile with its color and its mailbox from the intent.
	 * It then fills face 0 with the shortcut's launch data, text, color, icon and background
	 * before saving that face info.
	 */
	public BaseTile createNewMailTile(TestView mainView, Point point,
			Intent data) {

		Bundle d = data.getExtras();

		String appName = d.getString("appName");
		String pkgName = d.getString("pkgName");
		int theColor = d.getInt("tileColor");
		String bitmapIcon = d.getString("iconUrl");
		String tileTitle = d.getString("tileTitle");

		if (tileTitle == null) {
			tileTitle = "";
		}

		long key = insertIcon(point.x, point.y, tileTitle, 0, MAIL_TILE,
				appName, pkgName, bitmapIcon);

		MailTile tile = new MailTile(mainView, (int) key, point.x, point.y,
				tileTitle, appName, pkgName, bitmapIcon, MAIL_TILE)
		.initWithColor(context, theColor)
		.createMailbox(context, data);
		
		// Front face launch info and visuals
		Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource) d.get("shortcutIcon");
		Intent intent = (Intent) d.get("shortcutIntent");
		String shortcutTitle = d.getString("shortcutTitle");

		String faceText = d.getString("faceTitle");
		// Missing face flags default to false, and a missing face color to the current theme
		// color.
		int faceColor = d.getInt("faceColor", WPTheme.getThemeColor());
		boolean faceHasColor = d.getBoolean("faceHasColor", false);
		boolean faceHasIcon = d.getBoolean("faceHasIcon", false);
		String faceIconUri = d.getString("faceIconUri");
		String faceBackground = d.getString("faceBackground");
		boolean faceHasBackground = d.getBoolean("faceHasBackground", false);
		
		tile.setShortcutLaunchInfo(0, iconRes, intent, shortcutTitle, faceText);
		tile.setFaceColor(0, faceHasColor, faceColor);
		tile.setFaceIcon(0, faceHasIcon, faceIconUri);
		tile.setFaceBackground(0, faceHasBackground, faceBackground);
		tile.saveCubeLaunchInfo(context);
		
		return tile;
	}

	/**
	 * dim "2x1" makes a widget hub and "1x1" a widget tile, each the FULL kind when enableFullSize
	 * is set. The row is inserted first, and the widget id and background are then linked to it in
	 * the widgets table. Any other dim inserts no tile row and returns null.
	 */
	public BaseTile newWidget(TestView mainView, int xLoc, int yLoc,
			String title, String dim, String bkg, int widgetId,
			boolean enableFullSize, boolean liveTile) {

		long key = 0;
		BaseTile tile = null;

		Log.i(TAG, "new widget " + dim + " " + bkg);

		if ("2x1".equals(dim)) {
			key = insertIcon(xLoc, yLoc, title, 0, enableFullSize ? WIDGET_HUB_FULL
					: WIDGET_HUB, "", "", "");
			setWidgetTileInfo((int) key, widgetId, bkg);
			tile = new WidgetHub(mainView, (int) key, xLoc, yLoc, 0, title, "",
					"", "", enableFullSize ? WIDGET_HUB_FULL : WIDGET_HUB, liveTile);
		} else if ("1x1".equals(dim)) {
			key = insertIcon(xLoc, yLoc, title, 0, enableFullSize ? WIDGET_TILE_FULL
					: WIDGET_TILE, "", "", "");
			setWidgetTileInfo((int) key, widgetId, bkg);
			tile = new WidgetTile(mainView, (int) key, xLoc, yLoc, 0, title, "", "",
					"", enableFullSize ? WIDGET_TILE_FULL : WIDGET_TILE, liveTile);
		}
		
		if (liveTile) {
			try {
				// A live widget gets a one-byte marker file named after the row id, which
				// deleteWidgetInfo removes.
				OutputStream os = context.openFileOutput("widget_"+key+"_live", 0);
				os.write(1);
				os.close();
			} catch (Exception e) {
				Log.e(TAG, "Failed to write live status", e);
			}
		}

		Log.i(TAG, "NEW WIDGET CREATED " + key);
		return tile;
	}

	/**
	 * Deleting before inserting keeps at most one widgets row per tile, so relinking a tile
	 * replaces its widget id.
	 */
	public void setWidgetTileInfo(int tileid, int widgetid, String bkg) {
		db.delete("widgets", "tile_id=?",
				new String[] { Integer.toString(tileid) });

		ContentValues c = new ContentValues();
		c.put("tile_id", tileid);
		c.put("widget_id", widgetid);
		c.put("bkg", bkg);
		db.insert("widgets", null, c);
	}

	/**
	 * Returns widget id -1 and a null background when the tile has no widgets row; otherwise it
	 * uses the first matching row.
	 */
	public WidgetItem getWidgetTileInfo(int tileid) {

		WidgetItem wi = new WidgetItem();
		wi.widgetId = -1;
		wi.bkg = null;

		Cursor c = 
				db.query("widgets", new String[] { "widget_id", "bkg" },
				"tile_id=?", new String[] { Integer.toString(tileid) }, null,
				null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				wi.widgetId = c.getInt(c.getColumnIndex("widget_id"));
				wi.bkg = c.getString(c.getColumnIndex("bkg"));
			}
			c.close();
		}

		return wi;
	}

	/**
	 * Removes the widget link and the live marker file that newWidget writes.
	 */
	public void deleteWidgetInfo(int tileid) {
		db.delete("widgets", "tile_id=?",
				new String[] { Integer.toString(tileid) });
		context.deleteFile("widget_"+tileid+"_live");
	}

	/**
	 * Web tiles store the URL in the appname column, with an empty title and icon, and are sized
	 * by "1x1", "2x1" or "1x2". The theme color at creation time is applied, and initWebLoad
	 * receives the mode. Any other size inserts nothing and returns null.
	 */
	public BaseTile createNewWebpageTile(TestView mainView, Point point,
			String url, int mode, String size) {
		
		long key = 0;
		BaseTile tile = null;
		
		if ("1x1".equals(size)) {
			key = insertIcon(point.x, point.y, "", 0, WEBVIEW_TILE, url, "", "");
			tile = new WebTile(mainView, (int) key, point.x, point.y, url, "", "", WEBVIEW_TILE)
			.initWithColor(context, TestView.currentThemeColor)
			.initWebLoad(mode);
		} else if ("2x1".equals(size)) {
			key = insertIcon(point.x, point.y, "", 0, WEBVIEW_HUB, url, "", "");
			tile = new WebHub(mainView, (int) key, point.x, point.y, url, "", "", WEBVIEW_HUB)
			.initWithColor(context, TestView.currentThemeColor)
			.initWebLoad(mode);
		} else if ("1x2".equals(size)) {
			key = insertIcon(point.x, point.y, "", 0, WEBVIEW_VHUB, url, "", "");
			tile = new WebVHub(mainView, (int) key, point.x, point.y, "", url, "", "", WEBVIEW_VHUB)
			.initWithColor(context, TestView.currentThemeColor)
			.initWebLoad(mode);
		}
		
		return tile;
	}
	
	/**
	 * Loaded once from "statusbar.policy", which holds a single long timeout. If reading fails, a
	 * policy with a 5000 timeout is created and saved at once, so the file exists for the next
	 * read.
	 */
	public StatusbarPolicy getStatusbarPolicy() {
		if (policy == null) {
			ObjectInputStream ois = null;
			
			try {
				ois = new ObjectInputStream(
						new BufferedInputStream(
								context.openFileInput("statusbar.policy")));
				policy = new StatusbarPolicy();
				policy.timeout = ois.readLong();
			} catch (Exception ex) {
				initNewPolicy();
			} finally {
				if (ois != null) {
					try { ois.close(); } catch (Exception e) { }
				}
			}
		}
		
		return policy;
	}

	private void initNewPolicy() {
		policy = new StatusbarPolicy();
		policy.timeout = 5000;
		saveStatusbarPolicy();
	}

	/**
	 * Writes the timeout as one long; a null policy or a write error is reported with a toast
	 * rather than thrown.
	 */
	public void saveStatusbarPolicy() {
		if (policy == null) {
			WPToast.makeText(context, "Statusbar policy was not created.", 0).show();
		} else {
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(
						new BufferedOutputStream(
								context.openFileOutput("statusbar.policy", Context.MODE_PRIVATE)));
				oos.writeLong(policy.timeout);		
				oos.flush();
			} catch (Exception ex) {
				Log.e(TAG, "Failed to save statusbar policy", ex);
				WPToast.makeText(context, "Saving statusbar settings failed:" + ex.getMessage(), 0).show();
			} finally {
				if (oos != null) {
					try { oos.close(); } catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Inserts a CONTACT_TILE row whose appname is the literal "uri", builds the tile with the
	 * chosen color and contact data, then saves its extra settings.
	 */
	public ContactTile createNewContactTile(TestView mainView, Point lastContextMenuTile, int contactId,
			Bitmap contactBitmap, String contactName, Bundle d) {
		String tileTitle = d.getString("tileTitle");
	
		long key = insertIcon(lastContextMenuTile.x, lastContextMenuTile.y, tileTitle, 0, CONTACT_TILE, "uri", "", "");
		
		int tileColor = d.getInt("tileColor");
		ContactTile cont = new ContactTile(mainView, (int) key, lastContextMenuTile.x, lastContextMenuTile.y, 
				tileTitle, "uri", CONTACT_TILE)
		.initWithColor(context, tileColor)
		.initWithContact(contactId, contactBitmap, contactName, d);
		
		cont.saveExtraSettings(context);
		
		return cont;
	}

	/**
	 * Counts the rows in one orientation's range: 0 to 255 for portrait or 256 to 511 for
	 * landscape. A failed query reports not empty, so callers do not seed defaults into a table
	 * they could not read.
	 */
	public boolean isLayoutEmpty(boolean landscape) {
		
		int from = (landscape)?256:0;
		int   to = (landscape)?(256+255):(255);
		
		int count = 0;
		try {
			Cursor c = db.query("tiles", 
				new String[] { "id" }, 
				"tiletype>=? and tiletype<=?",
				new String[] { Integer.toString(from), Integer.toString(to) }, 
					null, null, null);
			count = c.getCount();
			c.close();
		} catch (Exception ex) {
			Log.e(TAG, "Failed to count tiles..", ex);
			return false;
		}
		
		if (count == 0)
			return true;
		
		return false;
	}

	/**
	 * Seeds each layout that has no tiles yet from the apps chosen in the wizard, and leaves a
	 * non-empty layout alone. All seven items must be in selected, since their mAppName is read
	 * directly. The literal kinds are PHONE_TILE 1, SMS_TILE 2, CONTACTS_TILE 6, PLAIN_TILE 5 and
	 * BARLESS_HUB 11, so videos and music become barless hubs.
	 */
	public void createDefaultSet(ArrayList<WizardItem> selected) {
		
		boolean pIsEmpty = isLayoutEmpty(false);
		boolean lIsEmpty = isLayoutEmpty(true);
		
		WizardItem phone = findItem(selected, WizardItem.ItemId.PHONE);
		WizardItem sms = findItem(selected, WizardItem.ItemId.SMS);
		WizardItem contact = findItem(selected, WizardItem.ItemId.CONTACTS);
		WizardItem market = findItem(selected, WizardItem.ItemId.MARKET);
		WizardItem browser = findItem(selected, WizardItem.ItemId.BROWSER);
		WizardItem videos = findItem(selected, WizardItem.ItemId.VIDEOS);
		WizardItem music = findItem(selected, WizardItem.ItemId.MUSIC);
		
		if (pIsEmpty) {
			// Portrait: phone and SMS on row 0, contacts and browser on row 1, then the videos
			// hub, market and music hub on rows 2 to 4. getPkg supplies the class name for the
			// appname column, and getCls the package for pkgname.
			insertIconInternal(0, 0, phone.mAppName, 0, 1, getPkg(phone), getCls(phone), "file:///android_asset/myicons/Phone.png",false);
			insertIconInternal(1, 0, sms.mAppName  , 0, 2, getPkg(sms), getCls(sms), "file:///android_asset/myicons/Text.png",false);
			insertIconInternal(0, 1, contact.mAppName  , 0, 6, getPkg(contact), getCls(contact), "",false);
			insertIconInternal(1, 1, browser.mAppName  , 0, 5, getPkg(browser), getCls(browser), "file:///android_asset/myicons/IE.png",false);
			insertIconInternal(0, 2, videos.mAppName, 0, 11, getPkg(videos), getCls(videos), "file:///android_asset/myicons/Videos2x1.png",false);
			insertIconInternal(0, 3, market.mAppName, 0, 5, getPkg(market), getCls(market), "file:///android_asset/myicons/Market.png",false);
			insertIconInternal(0, 4, music.mAppName, 0, 11, getPkg(music), getCls(music), "file:///android_asset/myicons/Music2x1.png",false);
		}
		if (lIsEmpty) {
			// Landscape: phone and SMS stacked in column 0, the videos hub across columns 1 and 2
			// of row 0 with contacts and browser beneath it, market at (3,0) and the music hub
			// from (3,1).
			insertIconInternal(0, 0, phone.mAppName, 0, 1, getPkg(phone), getCls(phone), "file:///android_asset/myicons/Phone.png",true);
			insertIconInternal(0, 1, sms.mAppName , 0, 2, getPkg(sms), getCls(sms), "file:///android_asset/myicons/Text.png",true);
			insertIconInternal(1, 0, videos.mAppName, 0, 11, getPkg(videos), getCls(videos), "file:///android_asset/myicons/Videos2x1.png",true);
			insertIconInternal(1, 1, contact.mAppName  , 0, 6, getPkg(contact), getCls(contact), "",true);
			insertIconInternal(2, 1, browser.mAppName  , 0, 5, getPkg(browser), getCls(browser), "file:///android_asset/myicons/IE.png",true);
			insertIconInternal(3, 0, market.mAppName, 0, 5, getPkg(market), getCls(market), "file:///android_asset/myicons/Market.png",true);
			insertIconInternal(3, 1, music.mAppName, 0, 11, getPkg(music), getCls(music), "file:///android_asset/myicons/Music2x1.png",true);			
		}
	}

	/**
	 * getCls returns the component's package name and getPkg its class name, and the callers use
	 * them crosswise, so appname gets the class and pkgname the package. A missing item or
	 * component gives an empty string.
	 */
	private String getCls(WizardItem item) {
		return item != null && item.mComponent != null ? item.mComponent.getPackageName() : "";
	}
	private String getPkg(WizardItem item) {
		return item != null && item.mComponent != null ? item.mComponent.getClassName() : "";
	}
	
	/**
	 * Returns the first item with the given id, or null.
	 */
	private WizardItem findItem(ArrayList<WizardItem> selected, WizardItem.ItemId id) {
		for (WizardItem w : selected) {
			if (w.mId.equals(id)) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Inserts a PICTURE_HUB row with no icon URI, builds the hub and stores its text color and
	 * optional shortcut launch data. It then shows a modal progress dialog while
	 * PichubInitiatorTask loads the chosen bitmaps off the UI thread. The hub is returned at once,
	 * but it is bound, added to the main view's tile list and drawn only when the task finishes.
	 */
	public BaseTile createNewPichub(Context ctx, TestView myMainScreen,
			Point lastContextMenuTile, Intent data) {
		Bundle d = data.getExtras();

		String appName = d.getString("appName");
		String pkgName = d.getString("pkgName");
		
		boolean isShortcut = d.getBoolean("isShortcut");
		Intent shortcutIntent = (Intent) d.get("shortcutIntent");
		Intent.ShortcutIconResource sir = (Intent.ShortcutIconResource) d.get("shortcutIconRes");
		String shortcutName = d.getString("shortcutName");
		
		int textColor = d.getInt("textColor");
		
		String tileTitle = d.getString("tileTitle");

		if (tileTitle == null) {
			tileTitle = "";
		}

		long key = insertIcon(lastContextMenuTile.x, lastContextMenuTile.y, tileTitle, 0, PICTURE_HUB,
				appName, pkgName, null);

		PictureHub ph = new PictureHub(myMainScreen, (int) key, lastContextMenuTile.x, lastContextMenuTile.y, 
				tileTitle, appName, pkgName, PICTURE_HUB);
		
		ArrayList<Uri> bmps = data.getExtras().getParcelableArrayList("bitmaps");
		
		ph.textColor = textColor;
		modifyTileVisuals(ph, textColor);
		
		if (isShortcut) {
			ph.setLaunchData(context, shortcutIntent, sir, shortcutName);
		}
		
		String msg = context.getResources().getString(R.string.processingBitmaps);
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		ProgressDialog pDialog = ProgressDialog.show(ctx, "", msg, true, false);

		PichubInitiatorTask r = new PichubInitiatorTask(pDialog, ph, myMainScreen);
		r.mAddTile = true;
		r.execute(bmps);
		
		return ph;
	}
	
	/**
	 * Applies the new app, title and text color to an existing hub. It writes them with modifyTile
	 * using style -1, so the kind stays PICTURE_HUB while the face caches are removed. It then
	 * sets or clears the shortcut and reloads the bitmaps through the same background task.
	 */
	public BaseTile updatePichub(Context ctx, TestView myMainScreen, PictureHub ph, Intent data) {
		Bundle d = data.getExtras();

		String appName = d.getString("appName");
		String pkgName = d.getString("pkgName");
		
		boolean isShortcut = d.getBoolean("isShortcut");
		Intent shortcutIntent = (Intent) d.get("shortcutIntent");
		Intent.ShortcutIconResource sir = (Intent.ShortcutIconResource) d.get("shortcutIconRes");
		String shortcutName = d.getString("shortcutName");
		
		int textColor = d.getInt("textColor");
		
		String tileTitle = d.getString("tileTitle");

		if (tileTitle == null) {
			tileTitle = "";
		}

		ph.setAppName(appName);
		ph.setPkgName(pkgName);
		ph.titleText = tileTitle;
		ph.textColor = textColor;
		
		modifyTile(ph, -1, true);
		modifyTileVisuals(ph, textColor);
		
		if (isShortcut) {
			ph.setLaunchData(context, shortcutIntent, sir, shortcutName);
		} else {
			ph.clearLaunchData(context);
		}
		
		ArrayList<Uri> bmps = data.getExtras().getParcelableArrayList("bitmaps");
		
		String msg = context.getResources().getString(R.string.processingBitmaps);
		ProgressDialog pDialog = ProgressDialog.show(ctx, "", msg, true, false);

		PichubInitiatorTask r = new PichubInitiatorTask(pDialog, ph, myMainScreen);
		r.mAddTile = true;
		r.execute(bmps);
		
		return ph;
	}
	
	/**
	 * Reads one int from the "settings2.db" file; any failure is logged and returns mWidgetAccess
	 * 0.
	 */
	public Settings2 getSettings2() {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(context.openFileInput("settings2.db"));
			Settings2 s = new Settings2();
			s.mWidgetAccess = ois.readInt();
			return s;
		} catch (Exception ex) {
			Log.w(TAG, "No settings2", ex);
			return defaultSettings2();
		} finally {
			if (ois != null) {
				try { ois.close(); } catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Writes mWidgetAccess as the file's only int; errors are logged.
	 */
	public void saveSettings2(Settings2 settings) {
		ObjectOutputStream oos = null; 
		try {
			oos = new ObjectOutputStream(context.openFileOutput("settings2.db", 0));			
			oos.writeInt(settings.mWidgetAccess);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to write settings2", ex);
		} finally {
			if (oos != null) {
				try { oos.close(); } catch (Exception e) { }
			}
		}
	}

	private Settings2 defaultSettings2() {
		Settings2 s = new Settings2();
		s.mWidgetAccess = 0;
		return s;
	}
	
	/**
	 * Finds tiles of both orientations that launch the given activity and package, and reports
	 * each one's footprint in cells. Horizontal hubs, calendars, widget hubs, web hubs and picture
	 * hubs take 2 by 1; vertical and web vertical hubs take 1 by 2; everything else takes 1 by 1.
	 * Example: a landscape music hub stored as 259 masks to 3 and reserves 2 by 1.
	 */
	public MatchingTile[] findAllMatchingTiles(String appName,
			String pkgName) {
		
		MatchingTile[] result;
		
		Cursor c = db.query("tiles", 
				new String[] { "id", "tiletype" }, 
				"appname=? and pkgname=?",
				new String[] { appName, pkgName }, 
				null, null, null);
		
		if (c.moveToFirst()) {
			result = new MatchingTile[c.getCount()];
			int idx = 0;
			do {
				MatchingTile m = new MatchingTile();
				result[idx++] = m;
				
				m.mId = c.getInt(0);
				int type = c.getInt(1) & TILETYPE_MASK;
				
				switch (type) {
				case SMS_TILE:
					m.mReservedX = 1;
					m.mReservedY = 1;
					break;
				case WIDGET_HUB:
					m.mReservedX = 2;
					m.mReservedY = 1;
					break;
				case WIDGET_HUB_FULL:
					m.mReservedX = 2;
					m.mReservedY = 1;
					break;
				case WEBVIEW_VHUB:
					m.mReservedX = 1;
					m.mReservedY = 2;
					break;					
				case WEBVIEW_HUB:
					m.mReservedX = 2;
					m.mReservedY = 1;
					break;						
				case MUSIC_HUB:
				case VIDEO_HUB:
				case GENERIC_HUB:
				case CALENDAR_TILE:
				case BARLESS_HUB:
					m.mReservedX = 2;
					m.mReservedY = 1;
					break;
				case PICTURE_HUB:
					m.mReservedX = 2;
					m.mReservedY = 1;
					break;
				case VERTICAL_HUB:
					m.mReservedX = 1;
					m.mReservedY = 2;
					break;
				default:
					m.mReservedX = 1;
					m.mReservedY = 1;
					break;
				}
			} while (c.moveToNext());
		} else {
			result = new MatchingTile[0];
		}
		c.close();
		
		return result;
	}

	/**
	 * An inner class, so doInBackground can use the outer context. doInBackground runs setBitmaps
	 * on a worker thread. onPostExecute runs on the UI thread: it binds the hub to the view,
	 * closes the dialog and, when mAddTile is set, adds the hub at full alpha before redrawing.
	 */
	class PichubInitiatorTask extends AsyncTask<ArrayList<Uri>, Void, Void> {

		private ProgressDialog mDialog;
		private PictureHub mHub;
		private TestView mView;
		/**
		 * Set by the caller after construction and before execute; false unless set.
		 */
		private boolean mAddTile;
		
		public PichubInitiatorTask(ProgressDialog dialog, PictureHub ph, TestView view) {
			mDialog = dialog;
			mHub = ph;
			mView = view;
			mAddTile = false;
		}
		
		@Override
		protected Void doInBackground(ArrayList<Uri>... params) {
			mHub.setBitmaps(context, params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHub.bind(mView);
			mDialog.dismiss();
			
			if (mAddTile) {
				mView.getTiles().add(mHub);
				mHub.setBaseAlpha(0xFF);
			}
			mView.invalidate();
		}
	}
}
