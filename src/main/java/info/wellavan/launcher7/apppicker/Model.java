package info.wellavan.launcher7.apppicker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IconCache;
import info.wellavan.launcher7.db.IndexListItem;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.tiles.BaseTile;

import java.io.ObjectInputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads the tiles (from LaunchDb) and the installed apps (from the PackageManager or the turbo.boost cache) on a
 * worker thread and hands them to the launcher on the UI thread; keeps the app list up to date on package changes.
 */
public class Model extends BroadcastReceiver {
	private static final String TAG = "gllauncher";

	public interface Callbacks {
		public boolean setLoadOnResume();

		public void startBinding(boolean turboEnabled);

		public void turboBindTile(BaseTile tile);

		public void turboFirstPassDone(Object lock);

		public void beginTileBinding();

		public void bindTile(BaseTile tile);

		public void tileFirstPassDone(Object lock);

		public void bindAllTiles(ArrayList<BaseTile> tiles);

		public void finishBindingItems(boolean turboEnabled);

		public void bindAllApplications(ArrayList<AppItem> apps);

		public void bindAppsAdded(ArrayList<AppItem> apps);

		public void bindAppsUpdated(ArrayList<AppItem> apps);

		public void bindAppsRemoved(ArrayList<AppItem> apps, boolean permanent);

		public boolean isAllAppsVisible();

		public void noTilesInDatabase();
	}

	private static final Collator sCollator = Collator.getInstance();

	public static final Comparator<AppItem> APP_NAME_COMPARATOR = new Comparator<AppItem>() {
		public final int compare(AppItem a, AppItem b) {
			return sCollator.compare(a.title.toString(), b.title.toString());
		}
	};

	/** Index letters in order, '#' (digits) first. */
	public static final Comparator<IndexListItem> APP_INDEX_NAME_COMPARATOR = new Comparator<IndexListItem>() {
		public final int compare(IndexListItem a, IndexListItem b) {
			return a.getIndexChar().compareTo(b.getIndexChar());
		}
	};

	private final Context mContext;
	private final IconCache mIconCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<AppItem> mAllApps = new ArrayList<AppItem>();
	private boolean mAppsLoaded;
	private Callbacks mCallbacks;
	private Loader mLoader;

	public Model(Context context, IconCache iconCache) {
		mContext = context;
		mIconCache = iconCache;
	}

	public synchronized void initialize(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	/** Starts a new load, stopping the one running; a load that is not launching binds the tiles in one go. */
	public synchronized void startLoader(Context context, boolean isLaunching) {
		stopLoader();
		mLoader = new Loader(mCallbacks, isLaunching);
		mLoader.start();
	}

	public synchronized void stopLoader() {
		if (mLoader != null)
			mLoader.halt();
	}

	public synchronized boolean isRunning() {
		return mLoader != null && mLoader.isAlive();
	}

	/** Forgets the loaded apps and reloads tiles and apps. */
	public void reset() {
		synchronized (mAllApps) {
			mAppsLoaded = false;
		}
		startLoader(mContext, false);
	}

	public AppItem findAppItem(ComponentName component) {
		synchronized (mAllApps) {
			for (AppItem ai : mAllApps) {
				if (ai.componentName.equals(component))
					return ai;
			}
		}
		return null;
	}

	public CharSequence findAppName(String className, String pkgName) {
		synchronized (mAllApps) {
			for (AppItem ai : mAllApps) {
				if (ai.componentName.getClassName().equals(className) && ai.componentName.getPackageName().equals(pkgName))
					return ai.title;
			}
		}
		return null;
	}

	/** Package added, removed or changed. */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String pkg = intent.getData().getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		boolean removing = Intent.ACTION_PACKAGE_REMOVED.equals(action);
		if (removing && replacing)
			return; // the ACTION_PACKAGE_ADDED that follows updates it
		boolean update = replacing || Intent.ACTION_PACKAGE_CHANGED.equals(action);
		ArrayList<AppItem> found = removing ? new ArrayList<AppItem>() : queryApps(pkg);
		ArrayList<AppItem> removed = new ArrayList<AppItem>();
		synchronized (mAllApps) {
			if (!mAppsLoaded)
				return; // the running load sees it
			for (int i = mAllApps.size() - 1; i >= 0; i--) {
				AppItem ai = mAllApps.get(i);
				if (ai.componentName.getPackageName().equals(pkg)) {
					mAllApps.remove(i);
					boolean kept = false;
					for (AppItem f : found)
						kept |= f.componentName.equals(ai.componentName);
					if (!kept)
						removed.add(ai);
				}
			}
			mAllApps.addAll(found);
		}
		Log.i(TAG, "package " + pkg + " " + action + ": " + found.size() + " apps, " + removed.size() + " removed");
		Callbacks cb = mCallbacks;
		if (cb == null || cb.setLoadOnResume())
			return; // the launcher reloads on resume
		if (!removed.isEmpty())
			cb.bindAppsRemoved(removed, !update);
		if (!found.isEmpty()) {
			if (update)
				cb.bindAppsUpdated(found);
			else
				cb.bindAppsAdded(found);
		}
	}

	/** Launcher activities of one package, or of all when pkg is null. */
	private ArrayList<AppItem> queryApps(String pkg) {
		Intent main = new Intent(Intent.ACTION_MAIN, null);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		main.setPackage(pkg);
		PackageManager pm = mContext.getPackageManager();
		ArrayList<AppItem> result = new ArrayList<AppItem>();
		for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
			ComponentName cn = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
			result.add(newItem(cn, ri.loadLabel(pm), mIconCache.getIcon(cn, ri)));
		}
		return result;
	}

	/** The apps as MainScreen's CreateAppCacheTask stored them (count, then CachedApp objects); null if unreadable. */
	private ArrayList<AppItem> readCache() {
		ArrayList<AppItem> result = new ArrayList<AppItem>();
		try {
			ObjectInputStream ois = new ObjectInputStream(mContext.openFileInput("turbo.boost"));
			for (int n = ois.readInt(); n > 0; n--) {
				CachedApp ca = (CachedApp) ois.readObject();
				ca.mComponent = new ComponentName(ca.mPkgName, ca.mAppName);
				ca.mIcon = BitmapFactory.decodeByteArray(ca.mSerializedIcon, 0, ca.mSerializedIcon.length);
				result.add(newItem(ca.mComponent, ca.mTitle, ca.mIcon));
			}
			ois.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to read turbo boost", e);
			return null;
		}
		return result;
	}

	private static AppItem newItem(ComponentName component, CharSequence title, Bitmap icon) {
		AppItem item = new AppItem((AppItem) null);
		item.componentName = component;
		item.title = title;
		item.iconBitmap = icon;
		return item;
	}

	private class Loader extends Thread {
		private final Callbacks mCb;
		private final boolean mLaunching;
		private final Object mLock = new Object();
		private volatile boolean mStopped;

		Loader(Callbacks cb, boolean launching) {
			mCb = cb;
			mLaunching = launching;
		}

		void halt() {
			mStopped = true;
			synchronized (mLock) {
				mLock.notify();
			}
		}

		/** Runs r on the UI thread unless this load was stopped meanwhile. */
		private void post(final Runnable r) {
			mHandler.post(new Runnable() {
				public void run() {
					if (!mStopped)
						r.run();
				}
			});
		}

		@Override
		public void run() {
			final boolean turbo = mContext.getFileStreamPath("turbo.boost").exists();
			boolean appsFirst = mCb.isAllAppsVisible();
			if (appsFirst)
				loadApps(turbo);
			loadTiles(turbo);
			if (!appsFirst && !mStopped)
				loadApps(turbo);
		}

		private void loadTiles(final boolean turbo) {
			post(new Runnable() { public void run() { mCb.startBinding(turbo); } });
			LaunchDb db = LaunchDb.getInstance(mContext);
			final ArrayList<BaseTile> tiles = new ArrayList<BaseTile>();
			Cursor c = db.getTileCursor();
			if (c != null) {
				while (!mStopped && c.moveToNext()) {
					try {
						BaseTile t = db.createTileFromDbCursor(c);
						if (t != null)
							tiles.add(t);
					} catch (Exception e) {
						Log.e(TAG, "Exception during tile load", e);
					}
				}
				c.close();
			}
			Log.i(TAG, "Model loaded " + tiles.size() + " tiles, turbo=" + turbo);
			if (tiles.isEmpty()) {
				post(new Runnable() { public void run() { mCb.noTilesInDatabase(); } });
			} else if (!mLaunching) {
				post(new Runnable() { public void run() { mCb.bindAllTiles(tiles); } });
			} else if (turbo) {
				for (final BaseTile t : tiles)
					post(new Runnable() { public void run() { mCb.turboBindTile(t); } });
				synchronized (mLock) {
					post(new Runnable() { public void run() { mCb.turboFirstPassDone(mLock); } });
					try {
						if (!mStopped)
							mLock.wait();
					} catch (InterruptedException e) {
						Log.w(TAG, "Model interrupted", e);
					}
				}
			} else {
				post(new Runnable() { public void run() { mCb.beginTileBinding(); } });
				for (final BaseTile t : tiles)
					post(new Runnable() { public void run() { mCb.bindTile(t); } });
				post(new Runnable() { public void run() { mCb.tileFirstPassDone(mLock); } });
			}
			post(new Runnable() { public void run() { mCb.finishBindingItems(turbo); } });
		}

		private void loadApps(boolean turbo) {
			boolean loaded;
			synchronized (mAllApps) {
				loaded = mAppsLoaded;
			}
			if (!loaded) {
				ArrayList<AppItem> list = turbo ? readCache() : null;
				if (list == null)
					list = queryApps(null);
				synchronized (mAllApps) {
					mAllApps.clear();
					mAllApps.addAll(list);
					mAppsLoaded = true;
				}
			}
			final ArrayList<AppItem> apps;
			synchronized (mAllApps) {
				apps = new ArrayList<AppItem>(mAllApps);
			}
			Collections.sort(apps, APP_NAME_COMPARATOR);
			Log.i(TAG, "Model loaded " + apps.size() + " apps" + (loaded ? " (kept)" : ""));
			post(new Runnable() { public void run() { mCb.bindAllApplications(apps); } });
		}
	}
}
