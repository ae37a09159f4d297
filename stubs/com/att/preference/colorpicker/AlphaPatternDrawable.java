// Small replacement for AlphaPatternDrawable of the com.att.preference.colorpicker library (served by no registry),
// written from this app's callers: the grey and white checker drawn behind a colour swatch.
package com.att.preference.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {
	private final int mSize;
	private final Paint mPaint = new Paint();
	private int mAlpha = 255;

	public AlphaPatternDrawable(int rectSize) {
		mSize = rectSize;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		for (int y = b.top, row = 0; y < b.bottom; y += mSize, row++) {
			for (int x = b.left, col = row; x < b.right; x += mSize, col++) {
				mPaint.setColor(col % 2 == 0 ? 0xFFFFFFFF : 0xFFCBCBCB);
				mPaint.setAlpha(mAlpha);
				canvas.drawRect(x, y, Math.min(x + mSize, b.right), Math.min(y + mSize, b.bottom), mPaint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return mAlpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}
}
