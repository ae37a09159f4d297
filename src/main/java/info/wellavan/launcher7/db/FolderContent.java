/*
 * Serializable record of one app in a folder; the icon bitmap is transient, so it is absent after
 * deserialization.
 */
package info.wellavan.launcher7.db;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * an application in a folder
 */
public class FolderContent implements Serializable {

  private static final long serialVersionUID = 1L;

  public long id;
  public boolean isAddItem;
  public String appName;
  public String pkgName;
  public String displayName;
  public transient Bitmap iconBitmap;
}
