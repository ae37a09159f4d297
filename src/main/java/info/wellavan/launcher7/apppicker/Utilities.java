/*
 * Renders a drawable into a square ARGB bitmap whose side is the platform app icon size. It then
 * puts the drawable's own bounds back, so other users of the same drawable keep their layout.
 */
package info.wellavan.launcher7.apppicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class Utilities {

	/** Draws an app icon into a bitmap of the launcher icon size. */
	public static Bitmap createIconBitmap(Drawable icon, Context context) {
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Rect old = new Rect(icon.getBounds());
		icon.setBounds(0, 0, size, size);
		icon.draw(new Canvas(bitmap));
		icon.setBounds(old);
		return bitmap;
	}
}
