package info.wellavan.launcher7.apppicker;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One app of the "turbo boost" app list cache (file turbo.boost); the icon travels as PNG bytes.
 */
public class CachedApp implements Serializable {
	private static final long serialVersionUID = 1L;

	public transient ComponentName mComponent;
	public transient ResolveInfo mRi;
	public transient Bitmap mIcon;
	public String mAppName;
	public String mPkgName;
	public String mTitle;
	public byte[] mSerializedIcon;
}
