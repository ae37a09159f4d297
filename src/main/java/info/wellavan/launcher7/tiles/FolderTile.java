/*
 * Renders a launcher tile for an app folder and opens that folder when launched. A background task
 * scales the folder's app icons into a list. The tile then draws them either as a fixed
 * three-column grid or as nine grid slots that fade icons in and out on timers. The folder id and
 * the display options (show content, animate, theme provider) are kept in per-tile private files.
 * bind and the constructor reload them and call initAnimation, which finds the folder and
 * schedules the icon grab. draw drives updateAnimation, which advances slot states and repaints
 * the cached tile bitmap.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.FolderActivity;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.FolderContent;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.IIconCacheProvider;
import info.wellavan.launcher7.db.IconCache;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.prefs.FolderTileSettings;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.QuickAction;

public class FolderTile extends SimpleTile {
	
	/**
	 * One cell of the 3x3 animated grid: pixel position, current fade state, when that state ends,
	 * and a weak reference plus index into theBitmaps for the icon shown (-1 and null when empty).
	 */
	class AnimationSlot {
		public int x;
		public int y;
		public AnimationState state;
		public long exitTime;
		public WeakReference<Bitmap> bitmap;
		public int bitmapIndex;		
	}
	
	/**
	 * Slot cycle used by updateAnimation: NONE (blank pause) to FADE_IN (500 ms) to SHOW (2.5 to 6
	 * s) to FADE_OUT (500 ms) and back to NONE.
	 */
	enum AnimationState {
		NONE,
		FADE_IN,
		SHOW,
		FADE_OUT
	}
	
	
	public FolderTile(int id, int col, int row, int iconResource, String titleText, String iconUri, String activity, String iconUri2,
			int tileType) {
		super(id, col, row, iconResource, titleText, iconUri, activity, iconUri2, tileType);
		
	}

	public FolderTile(TestView parent, int id, int col, int row, String titleText, String iconUri, String activity, String iconUri2,
			int tileType, long folderId) {
		// The folder id is written to disk at once, so a later bind can restore it through
		// loadFolderId.
		super(parent, id, col, row, 0, titleText, iconUri, activity, iconUri2, tileType);
		mFolderId = folderId;
		saveFolderId(parent.getContext());
		setBaseAlpha(0xff);
		
		initAnimation();		
	}

	private AnimationSlot[] slots = null;
	/**
	 * Replaced by GrabIconsTask with an array sized to the folder's content count, so indices from
	 * randomSlot, which are below theBitmaps.size(), stay in range.
	 */
	private boolean[] usageStatistics =new boolean[13]; 
	/**** Folder visual ***/
	
	public static final String EXTRA_THEMEPROVIDER = "themeProvider";	
	public static final String EXTRA_ANIMATE = "animate";
	public static final String EXTRA_SHOWCONTENT = "showContent";
	
	/**
	 * Both flags default to true and are overwritten by loadFolderVisuals or setupFolder.
	 */
	public boolean mAnimating = true;
	public boolean mShowContent = true;
	
	public String mThemeProvider;
	
	
	/**
	 * Reads the settings file written by setupFolder, in the same order: showContent, animate,
	 * then the theme provider string. If the file is missing or unreadable, both flags keep the
	 * true defaults set just before the read.
	 */
	public void loadFolderVisuals(Context c) {
		
		ObjectInputStream ois = null;		
		try {
			mAnimating = true;
			mShowContent = true;
			
			ois = new ObjectInputStream(new BufferedInputStream(c.openFileInput("tile_" + id + "_foldersettings")));
			mShowContent = ois.readBoolean();
			mAnimating = ois.readBoolean();
			// Files lacking the trailing string still load their flags; the theme provider becomes
			// null.
			try {
				mThemeProvider = ois.readUTF();
			} catch (Exception ex) {
				mThemeProvider = null;
			}
		}
		catch (Exception ex) {
			Log.e("gllauncher", "Failed to load folder settings", ex);
		}
		finally {
			try {
				if (ois != null) ois.close();
			} catch (Exception ex){};
		}
	}
	
	private FolderItem mFolder;
	private long mFolderId;
	
	/**
	 * Restores persisted settings and folder id, drops the cached tile bitmap so it is rebuilt
	 * with them, reloads the icon, and restarts folder lookup and icon loading.
	 */
	@Override
	public void bind(TestView parentView) {
		
		super.bind(parentView);
		
		loadFolderVisuals(parentView.getContext());
		loadFolderId(parentView.getContext());
		if (tileBitmap != null && !tileBitmap.isRecycled()) {
			BitmapFactory.recycle(tileBitmap);
		}
		tileBitmap = null;
		
		if (iconUri != null) {
			iconBitmap = new WeakReference<Bitmap>(loadFromUri(parentView.getContext(), Uri.parse(iconUri), id));
		}
		else {
			iconBitmap = new WeakReference<Bitmap>(null);
		}
		
		
		initAnimation();
	}
	
	@Override
	public boolean draw(Canvas c) {
		if (mShowContent) {
			boolean r = super.draw(c);
			if (r) {
				// Animation advances only once the parent is ready and not mid-scroll (unless
				// scroll animation is on). Scheduling another invalidate keeps frames coming while
				// the animation runs.
				if (mAnimating && parent.systemReady && (parent.isScrollFinished() || parent.animateScroll)) {
					updateAnimation();
					parent.scheduleInvalidate();
				}
				return true;
			}
			return false;
		}
		else {
			return super.draw(c);
		}
	}
	
	/**
	 * Drawing surface bound to tileBitmap; recreated only when the bitmap is recreated, so it must
	 * not outlive a recycled tileBitmap.
	 */
	private Canvas mCanvas;
	
	/**
	 * Repaints the reused tile bitmap in layers: cleared, tile colour, background stretched to the
	 * tile, centred icon, folder contents, then the title.
	 */
	@Override
	protected Bitmap createTileBitmap() {
		
		if (tileBitmap == null || tileBitmap.isRecycled()) {
			tileBitmap = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
			mCanvas = new Canvas(tileBitmap);
		}

		mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		mCanvas.drawColor(tileColor);
		if (thePaint == null) {
			thePaint = createSharedPaint();
			thePaint.setTextSize(mkUnit(24));
		}
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) { 
			mCanvas.drawBitmap(backgroundBitmap, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), new Rect(0, 0, TILE_WIDTH, TILE_WIDTH), thePaint);
		}
		if (iconUri != null && iconUri.length() > 0) {
			Bitmap icon = null;
			if (iconBitmap != null) {
				icon = iconBitmap.get();
			}
			// The icon is held weakly, so it is reloaded from its URI whenever it has been cleared
			// or recycled.
			if (icon == null || icon.isRecycled()) {
				icon = loadFromUri(parent.getContext(), Uri.parse(iconUri), id);
				iconBitmap = new WeakReference<Bitmap>(icon);
			}
			if (icon != null && !icon.isRecycled()) {
				int wx = ICON_WIDTH;
				int wy = ICON_WIDTH;
				final Rect drc = new Rect(0, 0, wx, wy);
				// Centres the icon, then raises it by mkUnit(8) to leave room for the title at the
				// bottom.
				drc.offset(TILE_WIDTH / 2 - wx / 2, (int)(TILE_WIDTH /2 - wy /2  - mkUnit(8)) );
				mCanvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), drc, thePaint);
			}
		}
		if (mShowContent) {
			if (mAnimating) {
				if (slots != null) {
					for (int i = 0; i < 9; ++i) {
						if (slots[i].bitmap != null) {
							Bitmap bmp = slots[i].bitmap.get();
							if (bmp != null && !bmp.isRecycled()) {					
								final long now = System.currentTimeMillis();
								// Alpha follows the time left in the fade. Fade-in runs from 0 to
								// 255; for example, with 250 ms of a 500 ms fade left, alpha is
								// 255 - 250*255/500 = 128. Fade-out mirrors this from 255 down to
								// 0.
								if (slots[i].state == AnimationState.FADE_IN) {
									int diff = (int) (slots[i].exitTime - now);
									if (diff < 0) diff = 0;
									thePaint.setAlpha(255 - (diff * 255 / 500));
								} 
								else if (slots[i].state == AnimationState.SHOW) {
									thePaint.setAlpha(255);
								}
								else if (slots[i].state == AnimationState.FADE_OUT) {
									int diff = (int) (slots[i].exitTime - now);
									if (diff < 0) diff = 0;
									thePaint.setAlpha((diff * 255 / 500));
								}
								else if (slots[i].state == AnimationState.NONE) {
									// Blank slots are skipped, so a slot in its pause draws
									// nothing even if it still holds a bitmap.
									continue;
								}						
								mCanvas.drawBitmap(bmp, slots[i].x, slots[i].y, thePaint);
							}
						}
					}
				}
			}
			else {
				// Static grid uses the same layout as checkAndInitSlots. For example, with
				// TILE_WIDTH 210 at density 1.5, x starts at 4 and steps by 70 (4, 74, 144); the
				// next step, 214, reaches 202, so x wraps to 4 and y moves down one row, giving
				// three icons per row.
				int x = (int) (ViewGlobals.DENSITY * 4 / 1.5f);
				int y = (int) (ViewGlobals.DENSITY * 4 / 1.5f);
				float skip = Math.round((TILE_WIDTH /(float)3));
				if (theBitmaps != null) {
					for (int i=0; i < theBitmaps.size(); ++i) {
						mCanvas.drawBitmap(theBitmaps.get(i),x,y,thePaint);
						x = (int) (x + skip);
						if (x >= TILE_WIDTH - 8) {
							x = (int)(4 * ViewGlobals.DENSITY /1.5f);
							y = (int) (y + skip);
						}
					}
				}
			}
		}

		String title = this.titleText;
		if (title == null && this.mFolder != null && this.mFolder.name != null) {
			title = this.mFolder.name;
		}
		if (title != null) {
			// Alpha is reset because the slot loop leaves the shared paint at the last slot's fade
			// value.
			thePaint.setAlpha(255);
			thePaint.setColor(textColor);
			if (parent.mSmallerTiles) thePaint.setTextSize(mkUnit(20));
			else thePaint.setTextSize(mkUnit(22));
			mCanvas.drawText(title, 8, TILE_WIDTH - 8, thePaint);
		}

		return tileBitmap;

	}
	
		/**
		 * With popup folders off, opens FolderActivity for this folder id. When closeFolders is
		 * set it starts it for a result, which requires the context to be an Activity.
		 */
		@Override
		public void launchActivity() {
			ViewGlobals.internalMovement = true;
			Settings1 settings = LaunchDb.getInstance(parent.getContext()).getSettings1();
			if (!settings.enablePopupFolder) {
				Intent i = new Intent(parent.getContext(), FolderActivity.class);
				
				i.putExtra("id", mFolderId);
				
				if (mThemeProvider != null) {
					i.putExtra(EXTRA_THEMEPROVIDER, mThemeProvider);
				}
				if (!settings.closeFolders) {
					parent.getContext().startActivity(i);	
				}
				else {
					((Activity)parent.getContext()).startActivityForResult(i, ViewGlobals.REQUEST_START_FOLDER);
				}
			} else {
				QuickAction folderPopup = new QuickAction(parent.getContext(), mFolderId);
				int [] location = new int[2];
				Rect myRc = testCalcMyRect();
				// The tile rect is shifted down by screenMidY before it is used as the popup
				// anchor.
				myRc.top += parent.screenMidY;
				myRc.bottom += parent.screenMidY;
				location[0] = myRc.left;
				location[1] = myRc.top;
				Rect anchorRect = new Rect(location[0], location[1], location[0] + myRc.width(), location[1] + myRc.height());
				folderPopup.show(parent, anchorRect, this);
				folderPopup.setAnimStyle(4);
			}
		}
	
	/* Grabs icons and stores them for redrawing */
	class GrabIconsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs off the UI thread. It scales each folder entry's launcher icon from the
		 * application's IconCache into a new bitmap of 54 units (54 px at density 1.5).
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// Do long icon grabbing in background thread
			List<Bitmap> icons = new ArrayList<Bitmap>();
			IconCache cache = ((IIconCacheProvider)((Activity)parent.getContext()).getApplication()).getIconCache();
			Paint p = new Paint();
			p.setFilterBitmap(true);
			p.setDither(false);
			int max = mFolder.contents.size();
			// Only the static grid limits the count; in animated mode every entry is loaded so
			// slots can rotate through all of them.
			if (mShowContent && !mAnimating && max > 9) max = 9;
			int n= 0;
			for(FolderContent content : mFolder.contents) {
				ComponentName comp = new ComponentName(content.pkgName, content.appName);
				
				final Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(comp);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				int bmpw = (int)(54 * ViewGlobals.DENSITY / 1.5f);
				int bmph = (int)(54 * ViewGlobals.DENSITY / 1.5f);
				try {
					Bitmap bmp = Bitmap.createBitmap(bmpw,bmph,Bitmap.Config.ARGB_8888);
					Bitmap src = cache.getIcon(i);
					final Canvas tmp = new Canvas(bmp);
					tmp.drawBitmap(src, 
							new Rect(0,0,src.getWidth(), src.getHeight()), 
							new Rect(0,0,bmpw,bmph), 
							p);								
					icons.add(bmp);
					n++;
				}
				catch (OutOfMemoryError ex) {
					// On running out of memory it keeps the icons scaled so far and stops.
					System.gc();
					break;
				}
				
				
				if (mShowContent && !mAnimating && n > 9) {
					break;
				}
			}
			
			// The list is published from the background thread; updateAnimation treats null as not
			// yet loaded.
			theBitmaps = icons;
			usageStatistics = new boolean[max];
			return null;
		}
		
		/**
		 * Back on the UI thread, the stale tile bitmap is dropped so the next draw rebuilds it
		 * with the new icons.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (tileBitmap != null && !tileBitmap.isRecycled()) {
				BitmapFactory.recycle(tileBitmap);
			}
			tileBitmap = null;
			parent.scheduleInvalidate();

		}
		
	}
	
	
	private WeakReference<Bitmap> iconBitmap;
	
	private List<Bitmap> theBitmaps;	
	private Paint thePaint;
	
	
	/**
	 * Moves every slot whose time has run out one step through its state cycle, then repaints the
	 * tile bitmap. Repainting happens every frame, even when no state changed, because fade alphas
	 * depend on the current time.
	 */
	private void updateAnimation() {
		if (!mShowContent || !mAnimating) return;
		checkAndInitSlots();
		if (theBitmaps == null || usageStatistics == null) {
			return; // not yet loaded
		}

		int count = slots.length;
		final long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			if (slots[i].exitTime < now) {
				if (slots[i].state == AnimationState.NONE) {
					if (slots[i].bitmap != null) slots[i].bitmap.clear();
					int oldIndex = slots[i].bitmapIndex;
					// A new icon is picked as the slot enters FADE_IN; randomSlot also sets the
					// 500 ms fade-in deadline when icons exist.
					randomSlot(slots[i]);
					if (oldIndex >= 0 && oldIndex < usageStatistics.length) {
						usageStatistics[oldIndex] = false;
					}
					slots[i].state = AnimationState.FADE_IN;
				} else if (slots[i].state == AnimationState.FADE_IN) {
					// Show time is 2500 ms plus up to 3500 ms random, so slots drift out of step.
					slots[i].exitTime = System.currentTimeMillis()
							+ (250 * 10) + (int) (Math.random() * (250 * 14));
					slots[i].state = AnimationState.SHOW;
				} else if (slots[i].state == AnimationState.SHOW) {
					slots[i].exitTime = System.currentTimeMillis()
							+ (250 * 2);
					slots[i].state = AnimationState.FADE_OUT;
				} else if (slots[i].state == AnimationState.FADE_OUT) {
					// Pause before the next icon is 250 to 900 ms.
					slots[i].state = AnimationState.NONE;
					slots[i].exitTime = System.currentTimeMillis()
							+ 250 + (int) (Math.random() * 650);
				}
			}
		}
		createTileBitmap();
	}

	/**
	 * Gives the slot a random icon index not shown by any other slot. With 40% chance, or after 10
	 * collisions in total, the slot stays empty for this cycle.
	 */
	private void randomSlot(AnimationSlot slot) {
		// With no icons loaded it returns before setting exitTime, so the slot passes straight
		// through FADE_IN on the next update.
		if (theBitmaps.size() < 1) {
			slot.bitmap = null;
			slot.bitmapIndex = -1;
			return;
		}
		slot.exitTime = System.currentTimeMillis() + (250 * 2);

		int rnd = -1;

		if (Math.random() > 0.4) {
			int counter = 0;

			// Retries until it finds an index free among the other slots. For example, with 3
			// icons and 8 other slots already holding them, every draw collides, and the 10th
			// collision ends the search.
			while (true) {
				rnd = (int) (Math.random() * theBitmaps.size());
				boolean ok = true;
				for (int i = 0; i < slots.length; ++i) {
					if (slots[i] == slot)
						continue;
					if (slots[i].bitmapIndex == rnd) {
						++counter;
						if (counter >= 10) {							
							slot.bitmap = null;
							slot.bitmapIndex = -1;
							return;
						}
						
						ok = false;
						break;
					}
				}
				if (ok)
					break;
			}

			slot.bitmapIndex = rnd;
			slot.bitmap = new WeakReference<Bitmap>(theBitmaps.get(rnd));
			usageStatistics[rnd] = true;

		} else {
			slot.bitmap = null;
			slot.bitmapIndex = -1;

		}
	}	

	/**
	 * Creates the nine slots lazily on the first animated frame, laid out in the same grid as the
	 * static draw.
	 */
	private void checkAndInitSlots() {
		float skip = Math.round((TILE_WIDTH /(float)3));
		if (slots == null) {
			slots = new AnimationSlot[9];
			int x = (int) (ViewGlobals.DENSITY * 4 / 1.5f);
			int y = (int) (ViewGlobals.DENSITY * 4 / 1.5f);
			for (int i = 0; i < slots.length; ++i) {
				final AnimationSlot slot = new AnimationSlot();
				slot.x = x;
				slot.y = y;
				slot.state = AnimationState.NONE;
				slot.bitmapIndex = -1;
				x = (int) (x + skip);
				if (x >= TILE_WIDTH - 8) {
					x = (int)(ViewGlobals.DENSITY * 4 / 1.5f);
					y = (int) (y + skip);
				}
				// Start deadlines are spread randomly over 5.5 s so the slots don't all fade in
				// together.
				slot.exitTime = System.currentTimeMillis()
						+ (long) (Math.random() * (5500));
				slots[i] = slot;
			}
		}

	}

	/**
	 * Stores the folder id as a single long in a private file named after the tile id; write
	 * failures are silently ignored.
	 */
	public void saveFolderId(Context c) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(c.openFileOutput("foldertile_"+id, 0)));
			oos.writeLong(mFolderId);
			Log.i("gllauncher", "wrote "+mFolderId);
		}
		catch (Exception ex) {
			// ignore
		}
		finally {
			try {
				if (oos != null) oos.close();
			}
			catch (Exception ex) {};
		}
	}
	
	/**
	 * On any read failure mFolderId keeps its current value.
	 */
	public void loadFolderId(Context c) {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(c.openFileInput("foldertile_"+id)));
			mFolderId = ois.readLong();
			Log.i("gllauncher", "read "+mFolderId);
		}
		catch (Exception ex) {
			// ignore
		}
		finally {
			try {
				if (ois != null) ois.close();
			}
			catch (Exception ex) {};
		}
	}
	
	/**
	 * Looks up this tile's folder by id (ids of 0 or less find nothing). With content hidden, it
	 * only schedules a repaint after 500 ms. Otherwise, if the folder was found, it starts the
	 * icon grab after 2750 ms.
	 */
	private void initAnimation() {
		mFolder = null;
		// find our folder among all folders
		if (mFolderId > 0) {
			List<FolderItem> folders = LaunchDb.getInstance(parent.getContext()).loadFolders(parent.getContext());
			for (FolderItem i: folders) {
				if (i.id == mFolderId) {
					mFolder = i;
					break;
				}
			}
		}
		
		if (!mShowContent) {
			parent.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (tileBitmap != null && !tileBitmap.isRecycled()) BitmapFactory.recycle(tileBitmap);
					tileBitmap = null;
					parent.scheduleInvalidate();
				}
			}, 500);
		}
		else if (mFolder != null) {
			parent.postDelayed(new Runnable() {

				@Override
				public void run() {
					GrabIconsTask task = new GrabIconsTask();
					task.execute();
				}
			}, 2750);
		}	
	}
	
	/**
	 * Recycles and clears the loaded icons so animation pauses until the reload started by
	 * initAnimation finishes. Slots may still reference recycled bitmaps, which createTileBitmap
	 * skips via isRecycled.
	 */
	public void folderChanged() {
		if (theBitmaps != null) {
			for (Bitmap x: theBitmaps) BitmapFactory.recycle(x);
			theBitmaps.clear();
			theBitmaps = null;
		}
		initAnimation();
	}

	@Override
	public void dispose() {
		super.dispose();
		List<Bitmap> bmaps = theBitmaps;
		// An empty list is swapped in before recycling, so later draws see no icons rather than
		// recycled ones.
		theBitmaps = new ArrayList<Bitmap>();
		if (bmaps != null) {
			for (Bitmap x: bmaps) {
				if (x != null && !x.isRecycled()) {
					BitmapFactory.recycle(x);
				}
			}
			bmaps.clear();
		}		
		// Deletes both persisted files for this tile id.
		parent.getContext().deleteFile("foldertile_"+id);
		parent.getContext().deleteFile("tile_" + id + "_foldersettings");
	}

	@Override
	public FolderTile initWithColor(Context ctx, int color) {
		return (FolderTile)super.initWithColor(ctx, color);
	}

	/**
	 * Applies the settings returned by the folder tile setup screen and persists them in the order
	 * loadFolderVisuals reads. A null theme provider is written as an empty string.
	 */
	public FolderTile setupFolder(Context c, Intent data) {

		storeExtraVisuals(c, data.getExtras());
		ObjectOutputStream oos = null;
		try {
			mShowContent = data.getExtras().getBoolean("showContent");
			mAnimating = data.getExtras().getBoolean("animate");
			mThemeProvider = data.getExtras().getString("themeProvider");
			oos = new ObjectOutputStream(new BufferedOutputStream(c.openFileOutput("tile_" + id + "_foldersettings", 0)));
			oos.writeBoolean(mShowContent);
			oos.writeBoolean(mAnimating);
			oos.writeUTF(mThemeProvider==null?"":mThemeProvider);
		} catch (Exception ex) {
			Log.e("gllauncher", "Failed to write folder settings.", ex);
		} finally {
			try {
			if (oos != null)
				oos.close();
			} catch (Exception ex) {}
		}
		return this;
	}

	
	public long getFolderId() {
		return mFolderId;
	}

	public void setFolderId(long folderId) {
		this.mFolderId = folderId;
	}

	
	/**
	 * Opens the folder tile settings screen for this tile id; the result arrives under
	 * REQUEST_FOLDERTILE_EDIT.
	 */
	@Override
	public void onBeginTileEdit() {
		
		Activity activity = (Activity) parent.getContext();
		Intent i = new Intent(activity, FolderTileSettings.class);
		i.putExtra("id", getId());
		
		activity.startActivityForResult(i, ViewGlobals.REQUEST_FOLDERTILE_EDIT);
	}


}
