/*
 * Slideshow hub. setBitmaps writes one hub-sized PNG per picked URI, plus the URI list, into
 * private files named by tile id. bind reads the list only for its count, and loadPicture decodes
 * the face file of the current index. After Hub draws, draw advances the index every SLIDE_MS and
 * sets recreateBitmap, so Hub's next draw rebuilds the face from the next file. Disposing the hub
 * deletes every file carrying the tile's face prefix.
 */
package info.wellavan.launcher7.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.prefs.PichubSettings;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 2x1 slideshow of gallery pictures. The picked URIs and a hub-sized copy of each picture are cached in files.
 */
public class PictureHub extends Hub {

	private static final String TAG = "gllauncher";
	private static final long SLIDE_MS = 5000;
	/**
	 * Number of stored URIs, read in bind. With fewer than two there is no slideshow.
	 */
	private int mCount = 0;
	private int mCurrent = 0;
	/**
	 * A value of 0 means the current picture's timer has not started.
	 */
	private long mShownAt = 0;

	public PictureHub(int id, int x, int y, String title, String appName, String pkgName, int tileType) {
		super(id, x, y, 0, title, appName, pkgName, null, false, tileType);
	}

	public PictureHub(TestView parent, int id, int x, int y, String title, String appName, String pkgName,
			int tileType) {
		super(parent, id, x, y, 0, title, appName, pkgName, null, tileType);
	}

	private String getUriListFileName() {
		return "tile_" + id + "_face.uris";
	}

	private String getFaceFileName(int n) {
		// For id 7 and n = 2 this gives tile_7_face2.png.
		return "tile_" + id + "_face" + n + ".png";
	}

	/**
	 * Stores the list of pictures and a hub-sized copy of each. Runs off the UI thread.
	 */
	public void setBitmaps(Context c, ArrayList<Uri> uris) {
		for (int n = 0; n < uris.size(); n++) {
			OutputStream os = null;
			Bitmap b = null;
			try {
				// A picture that fails to load is logged and skipped, so face file n is not
				// written for it, and loadPicture then finds no face at that index unless an older
				// file remains.
				b = loadFromUriWithoutCache(c, uris.get(n), id, false, sBasicResizer);
				if (b != null) {
					os = new BufferedOutputStream(c.openFileOutput(getFaceFileName(n), Context.MODE_PRIVATE));
					b.compress(Bitmap.CompressFormat.PNG, 100, os);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to cache picture " + uris.get(n), e);
			} finally {
				BitmapFactory.recycle(b);
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
					}
				}
			}
		}
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(c.openFileOutput(getUriListFileName(), Context.MODE_PRIVATE));
			// The list is written after the faces as a count followed by each URI string, the
			// order readUrisFromCache expects. It holds every URI, including ones whose face
			// failed.
			oos.writeInt(uris.size());
			for (Uri u : uris) {
				oos.writeUTF(u.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to store picture list", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @return the pictures of the hub, or null if it has none stored
	 */
	public ArrayList<Uri> readUrisFromCache(Context c) {
		ObjectInputStream ois = null;
		try {
			// Any failure, including a missing file or a short read, yields null, and any partial
			// list is dropped.
			ois = new ObjectInputStream(c.openFileInput(getUriListFileName()));
			int count = ois.readInt();
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int n = 0; n < count; n++) {
				uris.add(Uri.parse(ois.readUTF()));
			}
			return uris;
		} catch (Exception e) {
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void bind(TestView v) {
		ArrayList<Uri> uris = readUrisFromCache(v.getContext());
		mCount = uris == null ? 0 : uris.size();
		// Each bind restarts at the first picture with its timer stopped. This has to happen
		// before super.bind builds the first face.
		mCurrent = 0;
		mShownAt = 0;
		super.bind(v);
	}

	@Override
	protected Bitmap loadPicture() {
		InputStream is = null;
		try {
			is = new BufferedInputStream(parent.getContext().openFileInput(getFaceFileName(mCurrent)));
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			// no pictures (yet)
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public boolean draw(Canvas c) {
		if (!super.draw(c)) {
			return false;
		}
		// The slideshow advances only with two or more pictures, once the system is ready, and
		// while scrolling has finished or is animating.
		if (mCount > 1 && parent.systemReady && (parent.isScrollFinished() || parent.animateScroll)) {
			long now = System.currentTimeMillis();
			// On the first pass mShownAt is 0, so the timer only starts. With three pictures the
			// index then goes 0, 1, 2, 0 every 5000 ms.
			if (now - mShownAt >= SLIDE_MS) {
				if (mShownAt != 0) {
					mCurrent = (mCurrent + 1) % mCount;
					recreateBitmap = true;
					parent.scheduleInvalidate();
				}
				mShownAt = now;
				// Posts a redraw just after the interval, so draw runs again even if nothing else
				// invalidates the view.
				parent.postInvalidateDelayed(SLIDE_MS + 1);
			}
		}
		return true;
	}

	@Override
	public void deleteFaceCaches(Context c) {
		// The prefix also matches the URI list file tile_<id>_face.uris, so that is deleted too.
		String prefix = "tile_" + id + "_face";
		for (String name : c.fileList()) {
			if (name.startsWith(prefix)) {
				c.deleteFile(name);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Runs after the base dispose and reads parent's context, so parent must still be set.
		deleteFaceCaches(parent.getContext());
	}

	@Override
	public void onBeginTileEdit() {
		// The parent view's context must be an Activity for this cast.
		Activity activity = (Activity) parent.getContext();
		Intent i = new Intent(activity, PichubSettings.class);
		i.putExtra("id", getId());
		// The hub's id goes along as the "id" extra. The result returns to the activity under
		// REQUEST_PICHUB_SETTINGS.
		activity.startActivityForResult(i, ViewGlobals.REQUEST_PICHUB_SETTINGS);
	}
}
