/*
 * Hosts an app widget and renders it into an offscreen bitmap that it hands to its tile.
 * createTileBitmap forces a measure and layout at the current size, clears a reused ARGB bitmap,
 * draws the view into it, and passes the bitmap to a WidgetTile or WidgetHub. createTree snapshots
 * leaf-view content into a caller-owned array, so a caller can tell from changed or the BoolHolder
 * whether anything differs from the last walk. simulateClick sends a synthetic tap to the
 * children. A static cache, filled through WidgetHostHolder.mWidgetHost, returns one host view per
 * app widget id.
 */
package info.wellavan.launcher7.widgets;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.ImageView;
import android.widget.TextView;

import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.WidgetHub;
import info.wellavan.launcher7.tiles.WidgetTile;

import java.util.HashMap;

public class L7AppWidgetHostView extends AppWidgetHostView {
	/**
	 * Receives the rendered bitmap; createTileBitmap returns early while this is null.
	 */
	public BaseTile tile;

	/**
	 * Reused by createTileBitmap as long as its size matches the view; widgetCanvas draws into it.
	 */
	private Bitmap widgetBits = null;
	private Canvas widgetCanvas = null;
	/**
	 * Static, so shared by every instance; keyed by app widget id, with entries kept until
	 * clearViewCache.
	 */
	private static HashMap<Integer, AppWidgetHostView> viewCache = new HashMap<Integer, AppWidgetHostView>();

	public L7AppWidgetHostView(Context context) {
		super(context);
	}

	public L7AppWidgetHostView(Context context, int animationIn, int animationOut) {
		super(context, animationIn, animationOut);
	}

	/**
	 * Both events share the same down time, and the coordinates are passed unchanged to every
	 * direct child, not to this view itself.
	 */
	public void simulateClick(float x, float y) {
		final long start = System.currentTimeMillis();
		long sendTime = System.currentTimeMillis();
		Log.i("gllauncher", "simulating " + x + " " + y);
		MotionEvent touchDown = MotionEvent.obtain(start, sendTime, MotionEvent.ACTION_DOWN, x, y, 0);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).dispatchTouchEvent(touchDown);
		}

		touchDown.recycle();
		// The up event is stamped 25 ms after the down.
		sendTime = System.currentTimeMillis() + 25;
		touchDown = MotionEvent.obtain(start, sendTime, MotionEvent.ACTION_UP, x, y, 0);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).dispatchTouchEvent(touchDown);
		}

		touchDown.recycle();
	}

	/**
	 * Bounds the slots used in createTree's relevant array; writes stop below MAX_OBJS - 1, and
	 * MAX_OBJS is returned as a "full" marker.
	 */
	public static final int MAX_OBJS = 512;

	/**
	 * Walks the view tree and records the visible content of each leaf view in relevant,
	 * setting changed and bh.value when anything differs from the previous walk.
	 * Returns the next free slot in relevant.
	 */
	public synchronized int createTree(ViewGroup vg, int nestLev, BoolHolder bh, Object[] relevant) {
		if (nestLev >= MAX_OBJS - 1) // stop tracking once all slots are used
			return MAX_OBJS;

		for (int idx = 0; idx < vg.getChildCount(); idx++) {
			View v = vg.getChildAt(idx);

			if (v instanceof ViewGroup) {
				// Each group uses up one index without writing it. Example: starting at 0 with
				// children [TextView, group[ImageView]], the text goes in slot 0, the group
				// recurses with 2, the image goes in slot 2, and 3 is returned.
				nestLev = createTree((ViewGroup) v, nestLev + 1, bh, relevant);
				if (nestLev >= MAX_OBJS - 1) {
					return MAX_OBJS;
				}
			} else {
				if (v instanceof ImageView) {
					Drawable d = ((ImageView) v).getDrawable();
					if (d instanceof BitmapDrawable) {
						// Only bitmap identity is compared, so pixels redrawn into the same bitmap
						// are not seen as a change.
						if (relevant[nestLev] != ((BitmapDrawable) d).getBitmap()) {
							relevant[nestLev] = ((BitmapDrawable) d).getBitmap();
							changed = true;
							bh.value = true;
						}
					} else {
						if (relevant[nestLev] != d) {
							relevant[nestLev] = d;
							changed = true;
							bh.value = true;
						}
					}
				} else if (v instanceof TextView) {
					CharSequence t = ((TextView) v).getText();
					if (t != null) {
						// Uses equals, so a new but equal text is not a change.
						if (!t.equals(relevant[nestLev])) {
							relevant[nestLev] = t;
							changed = true;
							bh.value = true;
						}
					} else {
						if (t != relevant[nestLev]) {
							relevant[nestLev] = t;
							changed = true;
							bh.value = true;
						}
					}
				} else if (v instanceof AnalogClock) {
					// analog clocks change every minute
					long min = System.currentTimeMillis() / 60000;
					// Any slot that does not hold a Long, such as on the first walk, counts as a
					// change.
					Long lastMin = (relevant[nestLev] instanceof Long) ? (Long) relevant[nestLev] : null;
					if ((lastMin == null) || (min != lastMin)) {
						changed = true;
						bh.value = true;
						relevant[nestLev] = Long.valueOf(min);
					}
				} else {
					// Other leaf views are compared by identity only, so changes to their content
					// go unnoticed.
					if (relevant[nestLev] != v) {
						relevant[nestLev] = v;
						changed = true;
						bh.value = true;
					}
				}

				nestLev++;

				if (nestLev >= MAX_OBJS - 1) {// stop tracking once all slots are used
					// Reports the full marker to the caller, not the raw index.
					nestLev = MAX_OBJS;
					break;
				}
			}
		}

		return nestLev;
	}

	/**
	 * Set by createTree but never cleared in this class; whoever reads it must reset it.
	 */
	public boolean changed;

	@Override
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
		boolean ret = true;
		try {
			// A child that was never laid out is sized to fill this view, so it still draws
			// offscreen.
			if (child.getWidth() == 0) {
				child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
				child.layout(0, 0, getWidth(), getHeight());
			}
			ret = super.drawChild(canvas, child, drawingTime);
		}
		catch (Exception e) {
			// The failure is swallowed and ret stays true.
			Log.w("gllauncher", "widget draw failed", e);
		}
		return ret;
	}

	public void createTileBitmap() {
		Log.i("traverse", "tile=" + tile + " w=" + getWidth());

		if (tile == null) {
			Log.i("gllauncher", "tile == null");
			return;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			Log.i("gllauncher", "No size");
			return;
		}

		// A new bitmap is allocated only when none exists, it was recycled, or the size changed.
		if ((widgetBits == null) || widgetBits.isRecycled() || widgetBits.getWidth() != getWidth() || widgetBits.getHeight() != getHeight()) {
			widgetBits = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			widgetCanvas = new Canvas(widgetBits);
		}

		measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		layout(0, 0, getWidth(), getHeight());
		// Clears to transparent, because the reused bitmap still holds the previous frame.
		widgetCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		draw(widgetCanvas);

		// Other tile types receive nothing; the same bitmap object is redrawn on later calls.
		if (tile instanceof WidgetTile) {
			((WidgetTile) tile).widgetUpdated(widgetBits);
		} else if (tile instanceof WidgetHub) {
			((WidgetHub) tile).widgetUpdated(widgetBits);
		}
	}

	/**
	 * v supplies only the context; a cached view is returned whatever info is.
	 * WidgetHostHolder.mWidgetHost must already be set.
	 */
	public synchronized static AppWidgetHostView getViewFromCache(View v, int widget, AppWidgetProviderInfo info) {
		if (viewCache.containsKey(widget)) {
			Log.i("gllauncher", "viewCache returning earlier view for widget " + widget);
			return viewCache.get(widget);
		}
		Log.i("gllauncher", "viewCache creating new view for widget " + widget);
		AppWidgetHostView appWidget = WidgetHostHolder.mWidgetHost.createView(v.getContext(), widget, info);
		viewCache.put(widget, appWidget);
		return appWidget;
	}

	public synchronized static void clearViewCache() {
		viewCache.clear();
	}
}
