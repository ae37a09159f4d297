package info.wellavan.launcher7.db;

import android.content.ComponentName;
import android.graphics.Bitmap;

/**
 * an application of the app list
 */
public class AppItem {

  public CharSequence title;
  public Bitmap iconBitmap;
  public ComponentName componentName;
  public boolean selected;

  /** copies other; null gives an empty item */
  public AppItem(AppItem other) {
    if (other != null) {
      title = other.title;
      iconBitmap = other.iconBitmap;
      componentName = other.componentName;
      selected = other.selected;
    }
  }
}
