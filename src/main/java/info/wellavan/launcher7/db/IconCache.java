/*
 * Turns activity icons into launcher-sized bitmaps and keeps them in a map keyed by component, so
 * each icon is drawn once until its bitmap is recycled. The intent lookup resolves the activity,
 * delegates to the component lookup and falls back to a default icon that it builds on first need.
 * Both methods are synchronized because they share the map and the default.
 */
package info.wellavan.launcher7.db;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import info.wellavan.launcher7.apppicker.Utilities;

import java.util.HashMap;

/**
 * application icons from the PackageManager, cached by component
 */
public class IconCache {

  private final Context mContext;
  private final PackageManager mPackageManager;
  private final HashMap<ComponentName, Bitmap> mCache = new HashMap<ComponentName, Bitmap>();
  private Bitmap mDefaultIcon;

  public IconCache(Context context) {
    mContext = context;
    mPackageManager = context.getPackageManager();
  }

  /** icon of the activity the intent starts, the default icon if there is none */
  public synchronized Bitmap getIcon(Intent intent) {
    Bitmap icon = getIcon(intent.getComponent(), mPackageManager.resolveActivity(intent, 0));
    if (icon == null) {
      if (mDefaultIcon == null || mDefaultIcon.isRecycled()) {
        mDefaultIcon = Utilities.createIconBitmap(mPackageManager.getDefaultActivityIcon(), mContext);
      }
      icon = mDefaultIcon;
    }
    return icon;
  }

  /** icon of the activity, null without a ResolveInfo */
  public synchronized Bitmap getIcon(ComponentName component, ResolveInfo info) {
    if (component == null || info == null) {
      return null;
    }
    Bitmap icon = mCache.get(component);
    // A recycled bitmap can no longer be drawn, so it is replaced as if it were missing.
    if (icon == null || icon.isRecycled()) {
      icon = Utilities.createIconBitmap(info.activityInfo.loadIcon(mPackageManager), mContext);
      mCache.put(component, icon);
    }
    return icon;
  }
}
