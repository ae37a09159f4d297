/*
 * Wraps bitmap allocation, decoding and recycling around two shared ViewGlobals placeholders.
 * createBitmap returns mEmptyBitmap when memory runs out, and recycle never frees either
 * placeholder.
 */
package info.wellavan.launcher7;

import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Log;

import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.views.ViewGlobals;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class BitmapFactory {

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config, BaseTile tile) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError oom) {
			// The same allocation is tried once more; if that also fails, the tile is marked
			// through mSparkled and the shared empty bitmap is returned instead of null.
			try {
				bitmap = Bitmap.createBitmap(width, height, config);
			} catch (OutOfMemoryError oom2) {
				Log.e("gllauncher", "FATAL ERROR, NO MORE MEMORY LEFT", oom);
				tile.mSparkled = true;
				bitmap = ViewGlobals.mEmptyBitmap;
				
				
			}
		}
		return bitmap;
	}
	
	public static Bitmap decodeStream(InputStream is) throws FileNotFoundException {
		Log.i("gllauncher", "Decoding stream, " +" free:"+ Debug.getNativeHeapFreeSize() + " / " + Debug.getNativeHeapSize());
		// Delegates to the platform decoder, named in full because this class has the same simple
		// name.
		return android.graphics.BitmapFactory.decodeStream(is);
	}
	
	public static void recycle(Bitmap b) {
		// The two placeholders are shared by every caller, so recycling them would break all of
		// their users.
		if (b != null && b!=ViewGlobals.mOomDroid && b!=ViewGlobals.mEmptyBitmap && !b.isRecycled()) {
			b.recycle();		
		}
	}
	
}
