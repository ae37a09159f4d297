/*
 * Shows an app widget inside a tile in one of two modes, chosen on each bind from a marker file.
 * In legacy mode the widget view sits hidden in the shared fake host, and widgetUpdated takes its
 * rendered bitmap, which createTileBitmap scales into the tile; draw polls the view tree about
 * once a second, and taps are forwarded through simulateClick. In live mode the view is shown in
 * the fake host and re-laid out over the tile on every draw. Before dives, fly-outs and fade-outs
 * it is swapped for a drawing-cache screenshot, and unselect or restoreWidgetView brings it back.
 */
package info.wellavan.launcher7.tiles;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import info.wellavan.launcher7.BitmapFactory;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.WidgetItem;
import info.wellavan.launcher7.widgets.BoolHolder;
import info.wellavan.launcher7.widgets.L7AppWidgetHostView;
import info.wellavan.launcher7.widgets.WidgetHostHolder;

/**
 * 1x1 tile hosting an app widget, the twin of WidgetHub. In legacy mode the widget is rendered off-screen into
 * the tile; in live mode (marker file widget_<id>_live) the widget view itself lies over the tile.
 */
public class WidgetTile extends SimpleTile {

	private static final String TAG = "gllauncher";

	public int widgetId;
	public AppWidgetManager widgetManager;
	public AppWidgetHost widgetHost;
	public L7AppWidgetHostView widgetView;

	protected Bitmap widgetContents;
	private boolean widgetLoaded = false;
	private boolean broken = false;
	private boolean fullTile = false;
	private boolean legacyMode = true;
	private boolean transparent;
	private long lastUpdate = 0;
	/**
	 * Scratch array handed to createTree on each poll, sized by L7AppWidgetHostView.MAX_OBJS.
	 */
	private Object[] contents = new Object[L7AppWidgetHostView.MAX_OBJS];
	private Canvas myCanvas;
	private Paint sharedPaint = createSharedPaint();
	/**
	 * Offset of the scaled widget image inside the tile in legacy mode, set by createTileBitmap
	 * and subtracted from tap points in onSingleTapConfirmed.
	 */
	private float mX, mY;
	/**
	 * Inverse of the fit scale, which turns tap offsets back into widget coordinates; it stays 1
	 * until a legacy bitmap has been drawn.
	 */
	private float scale = 1.0f;
	// a full-tile widget also covers the margins around the tile
	private int border;

	public WidgetTile(int id, int x, int y, String title, String appName, String pkgName, String iconUri,
			int tileType, boolean fullTile) {
		super(id, x, y, 0, title, appName, pkgName, iconUri, tileType);
		// fullTile is set only by this constructor, so tiles from the other constructor keep a
		// zero border.
		this.fullTile = fullTile;
		// the widget itself is loaded on bind
	}

	/**
	 * With a parent at hand, reads the stored widget row and loads the widget at once in live
	 * mode; in legacy mode loading waits for bind.
	 */
	public WidgetTile(TestView parent, int id, int x, int y, int iconResourceId, String title, String appName,
			String pkgName, String iconUri, int tileType, boolean live) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);
		WidgetItem wi = LaunchDb.getInstance(parent.getContext()).getWidgetTileInfo(id);
		transparent = "transparent".equals(wi.bkg);
		legacyMode = !live;
		if (!legacyMode)
			loadWidget(wi);
	}

	public void setLoaded() {
		widgetLoaded = true;
	}

	private void loadWidget(WidgetItem wi) {
		AppWidgetProviderInfo widgetInfo = WidgetHostHolder.mWidgetManager.getAppWidgetInfo(wi.widgetId);
		// Without provider info the tile is marked broken, and createTileBitmap then draws only
		// the background.
		if (widgetInfo == null) {
			broken = true;
			return;
		}

		L7AppWidgetHostView theView;
		try {
			// An OutOfMemoryError here sets mSparkled and returns before any field is set, so
			// widgetView and widgetLoaded stay as they were.
			theView = (L7AppWidgetHostView) L7AppWidgetHostView.getViewFromCache(parent, wi.widgetId, widgetInfo);
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "OOM at loadWidget()", oom);
			mSparkled = true;
			return;
		}

		// border grows a full-tile widget by MARGIN on each side; other tiles get 0.
		border = fullTile ? MARGIN : 0;
		if (legacyMode) {
			// round the requested size up to whole cells
			int cell = fullTile ? TILE_WIDTH : TILE_WIDTH - 26;
			// Rounds the size up to whole cells; e.g. with a cell of 100, a minWidth of 150 gives
			// (150 + 100) / 100 * 100 = 200. The cell is 26 pixels smaller unless the tile is
			// full.
			int w = (widgetInfo.minWidth + cell) / cell * cell;
			int h = (widgetInfo.minHeight + cell) / cell * cell;
			theView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			theView.layout(0, 0, w, h);
		}
		theView.setAppWidget(wi.widgetId, widgetInfo);

		widgetId = wi.widgetId;
		widgetManager = WidgetHostHolder.mWidgetManager;
		widgetHost = WidgetHostHolder.mWidgetHost;
		widgetView = theView;
		theView.tile = this;

		if (legacyMode) {
			// Legacy: the view stays hidden in the shared fake host, added only if it has no
			// parent yet, and draws itself to a bitmap; an OOM there is logged and the tile still
			// counts as loaded.
			theView.setVisibility(View.GONE);
			if (theView.getParent() == null)
				WidgetHostHolder.fakeHostForAppWidget.addView(theView);
			try {
				theView.createTileBitmap();
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OOM at loadWidget()");
			}
		} else {
			// Live: the view is moved into the fake host at the tile's rectangle grown by border,
			// its drawing cache is turned off, and the tile bitmap is recycled.
			Rect me = calcMyRect();
			theView.setVisibility(View.VISIBLE);
			if (theView.getParent() != null)
				WidgetHostHolder.fakeHostForAppWidget.removeView(theView);
			WidgetHostHolder.fakeHostForAppWidget.addView(theView, new AbsoluteLayout.LayoutParams(
					me.width() + 2 * border, me.height() + 2 * border, me.left - border, me.top - border));
			theView.setDrawingCacheEnabled(false);
			recycle();
		}
		widgetLoaded = true;
	}

	@Override
	public void bind(TestView parentView) {
		// The mode is chosen before super.bind and loadWidget run, so every bind follows the
		// current marker file.
		WidgetItem wi = LaunchDb.getInstance(parentView.getContext()).getWidgetTileInfo(id);
		transparent = "transparent".equals(wi.bkg);
		// live mode is enabled when the marker file exists
		legacyMode = !parentView.getContext().getFileStreamPath("widget_" + id + "_live").exists();
		super.bind(parentView);
		loadWidget(wi);
		baseAlphaProtected = 255;
		parent.scheduleInvalidate();
	}

	@Override
	public boolean draw(Canvas c) {
		boolean ret = super.draw(c);
		if (legacyMode) {
			// Polls only while the base draw returned true, the widget is loaded, the system is
			// ready and scrolling is finished or animated; each pass schedules another invalidate,
			// so the polling keeps going.
			if (ret && widgetLoaded && parent.systemReady && (parent.isScrollFinished() || parent.animateScroll)) {
				updateAnimation();
				parent.scheduleInvalidate();
			}
		} else if (widgetView != null) {
			// Live: the real view follows the tile on every frame, shifted down by screenMidY and
			// grown by border.
			widgetView.layout(mTileRc.left - border, mTileRc.top + parent.screenMidY - border,
					mTileRc.right + border, mTileRc.bottom + parent.screenMidY + border);
		}
		return ret;
	}

	@Override
	protected Bitmap createTileBitmap() {
		// The bitmap and its canvas are created together and then reused; on reuse the old pixels
		// are cleared first, so a transparent tile shows nothing stale.
		if (tileBitmap == null || tileBitmap.isRecycled()) {
			tileBitmap = BitmapFactory.createBitmap(TILE_WIDTH, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
			myCanvas = new Canvas(tileBitmap);
		} else {
			myCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}

		if (!transparent)
			myCanvas.drawColor(TestView.currentThemeColor);

		// When the tile is broken or has no usable contents (none yet, or recycled), it shows only
		// its background.
		if (broken || widgetContents == null || widgetContents.isRecycled())
			return tileBitmap;

		Rect t;
		if (legacyMode) {
			// fit the widget into the tile, centred; offsets and scale map taps back onto the widget
			float w = widgetContents.getWidth();
			float h = widgetContents.getHeight();
			// The fit only shrinks: e.g. with TILE_WIDTH 150, a 300x150 image gets s = 0.5 and is
			// drawn 150x75 at mX = 0, mY = 37.5, with scale = 2.
			float s = Math.min(1.0f, Math.min(TILE_WIDTH / w, TILE_WIDTH / h));
			mX = (TILE_WIDTH - w * s) / 2;
			mY = (TILE_WIDTH - h * s) / 2;
			scale = 1 / s;
			t = new Rect((int) mX, (int) mY, (int) (mX + w * s), (int) (mY + h * s));
		} else {
			// The live screenshot is drawn past the bitmap by border on each side, matching the
			// area the live view covers.
			t = new Rect(-border, -border, TILE_WIDTH + border, TILE_WIDTH + border);
		}
		myCanvas.drawBitmap(widgetContents, null, t, sharedPaint);
		return tileBitmap;
	}

	/**
	 * Stores the new contents and rebuilds the tile bitmap, retrying once after System.gc() on
	 * OutOfMemoryError; if the retry also fails, no repaint is scheduled.
	 */
	public void widgetUpdated(Bitmap newContent) {
		widgetContents = newContent;
		try {
			tileBitmap = createTileBitmap();
		} catch (OutOfMemoryError oom) {
			System.gc();
			try {
				tileBitmap = createTileBitmap();
			} catch (OutOfMemoryError dual) {
				Log.e(TAG, "OOM at widget tile update.");
				return;
			}
		}
		// If no repaint is pending and scrolling has finished, invalidate
		if (!parent.doRepaint && parent.isScrollFinished()) {
			parent.scheduleInvalidate();
		}
	}

	private void updateAnimation() {
		// Runs at most once per second: it clears changed, walks the view tree with createTree,
		// and renders the widget bitmap again only when the walk sets holder.value.
		long now = System.currentTimeMillis();
		if (now - lastUpdate > 1000 && widgetView != null) {
			lastUpdate = now;
			// re-render the widget when its view tree has changed
			widgetView.changed = false;
			BoolHolder holder = new BoolHolder();
			widgetView.createTree(widgetView, 0, holder, contents);
			if (holder.value) {
				try {
					widgetView.createTileBitmap();
				} catch (OutOfMemoryError e) {
				}
			}
		}
	}

	@Override
	public boolean onSingleTapConfirmed(float mx, float my, long clickDuration) {
		// Live widgets get touches directly, so taps are forwarded only in legacy mode; a tap
		// inside the tile is consumed even when a selected tile blocks the forwarded click.
		if (!legacyMode) {
			return false;
		}
		Rect myRc = calcMyRect();
		if (!myRc.contains((int) mx, (int) my)) {
			return false;
		}
		if (parent.selectedTile == null && widgetView != null) {
			// Subtracts the tile origin and the centring offset, then multiplies by scale; e.g.
			// with mX 0, mY 37.5 and scale 2, a tap 50,60 into the tile reaches the widget at
			// 100,45.
			widgetView.simulateClick((mx - myRc.left - mX) * scale, (my - myRc.top - mY) * scale);
		}
		return true;
	}

	@Override
	public void dispose() {
		super.dispose();
		// The widget id is freed and the view removed only when a widget was loaded; the stored
		// widget row is deleted in every case.
		if (widgetId != -1 && widgetManager != null) {
			widgetHost.deleteAppWidgetId(widgetId);
			WidgetHostHolder.fakeHostForAppWidget.removeView(widgetView);
			Log.i(TAG, "Widget " + widgetId + " has been disposed (tile " + id + ").");
		}
		// Remove the stored widget info
		LaunchDb.getInstance(parent.getContext()).deleteWidgetInfo(id);
	}

	@Override
	public void onBeginTileEdit() {
	}

	@Override
	public void permaRecycle() {
		// Drops the widget image and hides the view in either mode.
		super.permaRecycle();
		if (widgetContents != null) {
			BitmapFactory.recycle(widgetContents);
			widgetContents = null;
		}
		if (widgetView != null)
			widgetView.setVisibility(View.GONE);
	}

	@Override
	public void dive(boolean switching) {
		// Live: before the dive the view is hidden, and unless switching, a screenshot is taken
		// first so the tile still has an image.
		if (!legacyMode) {
			if (!switching)
				startDraggingSession();
			if (widgetView != null)
				widgetView.setVisibility(View.GONE);
		}
		super.dive(switching);
	}

	/** In live mode, swaps the widget view for a screenshot of it. */
	@Override
	public void startDraggingSession() {
		if (legacyMode)
			return;
		// Recycles the old screenshot, copies a fresh one from the view's drawing cache, then
		// frees the cache and hides the view; if the cache is null, the tile shows only its
		// background.
		if (widgetContents != null) {
			BitmapFactory.recycle(widgetContents);
			widgetContents = null;
		}
		recycle();
		if (widgetView != null) {
			widgetView.setDrawingCacheEnabled(true);
			Bitmap bmp = widgetView.getDrawingCache(true);
			if (bmp != null) {
				widgetContents = bmp.copy(Bitmap.Config.ARGB_8888, false);
				widgetView.destroyDrawingCache();
			}
			widgetView.setDrawingCacheEnabled(false);
			widgetView.setVisibility(View.GONE);
		}
	}

	@Override
	public void unselect(boolean switching) {
		super.unselect(switching);
		// A switching unselect leaves the screenshot in place; any other unselect puts the live
		// view back.
		if (!legacyMode && !switching) {
			restoreWidgetView();
		}
	}

	/** In live mode, shows the widget view over the tile again. */
	public void restoreWidgetView() {
		if (legacyMode)
			return;
		if (widgetView != null) {
			// Lays the view over the tile grown by border and shows it, then drops the screenshot
			// so the tile bitmap no longer carries it.
			Rect rc = calcMyRect();
			widgetView.layout(rc.left - border, rc.top - border, rc.right + border, rc.bottom + border);
			widgetView.setVisibility(View.VISIBLE);
		}
		if (widgetContents != null) {
			BitmapFactory.recycle(widgetContents);
			widgetContents = null;
		}
		recycle();
	}

	@Override
	public void newFlyOut(int delay) {
		// Fly-out and fade-out in live mode first swap in a screenshot, so the animation moves an
		// image.
		if (!legacyMode)
			startDraggingSession();
		super.newFlyOut(delay);
	}

	@Override
	public void newFadeOut(int delay) {
		if (!legacyMode)
			startDraggingSession();
		super.newFadeOut(delay);
	}

	@Override
	public void hide() {
		// Hiding a live tile also hides its widget view.
		if (!legacyMode && widgetView != null)
			widgetView.setVisibility(View.GONE);
		super.hide();
	}
}
