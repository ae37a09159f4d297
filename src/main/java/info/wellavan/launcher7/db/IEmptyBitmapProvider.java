package info.wellavan.launcher7.db;

import android.graphics.Bitmap;

/**
 * gives the stand-in bitmap for a picture that could not be loaded
 */
public interface IEmptyBitmapProvider {
  /**
   * Used in place of any picture whose loading failed.
   */
  Bitmap getEmptyBitmap();
}
