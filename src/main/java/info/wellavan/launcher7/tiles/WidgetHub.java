/*
 * Hosts an Android app widget inside a two-cell launcher tile, in one of two modes. In legacy mode
 * the widget view stays hidden in a shared off-screen host; the snapshot handed to widgetUpdated
 * is fitted into the tile bitmap, and taps are mapped back through stored offsets and scales.
 * drawOld polls the view tree at most once a second to refresh that snapshot. In live mode the
 * real widget view is laid out over the tile on every draw; before drags, fly-outs and fade-outs
 * its drawing cache is copied into the snapshot and the view is hidden, and restoreWidgetView
 * reverses this. bind picks the mode from a per-tile marker file and then loads the widget.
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
import info.wellavan.launcher7.views.ViewGlobals;
import info.wellavan.launcher7.widgets.BoolHolder;
import info.wellavan.launcher7.widgets.L7AppWidgetHostView;
import info.wellavan.launcher7.widgets.WidgetHostHolder;

import java.io.InputStream;
import java.io.Writer;

public class WidgetHub extends Hub {
	
	private static final String TAG = "gllauncher_whub";

	/**
	 * Reads no database record and loads nothing; legacyMode keeps its default of true until bind
	 * decides the mode.
	 */
	public WidgetHub(int id, int x, int y, String title,
			String appName, String pkgName, String iconUri, int tileType, boolean fullTile)
	{		
		super(id, x, y, 0, title, appName, pkgName, iconUri, false, tileType);
		
		this.fullTile = fullTile;
		this.widgetLoaded = false;
		
		// the widget itself is loaded on bind
	}

	/**
	 * Reads this tile's stored widget record up front. Only a live tile loads its widget here; a
	 * legacy tile waits for bind.
	 */
	public WidgetHub(TestView parent, int id, int x, int y, int iconResourceId, String title, String appName,
			String pkgName, String iconUri, int tileType, boolean live) {
		super(parent, id, x, y, 0, title, appName, pkgName, iconUri, tileType);

		WidgetItem wi = LaunchDb.getInstance(parent.getContext()).getWidgetTileInfo(id);

		// Any other bkg value, including null, keeps the theme colour fill behind the widget.
		if ("transparent".equals(wi.bkg)) {
			transparent = true;
		} else {
			transparent = false;
		}
		
		if (live) setLive();
		
		if (!legacyMode) loadWidget(wi);
	}
	
	public void setLoaded() {
		this.widgetLoaded = true;
	}
	
	/**
	 * Nothing is reloaded here, so this must run before loadWidget, as the constructor does; bind
	 * later overrides the mode from the marker file.
	 */
	public void setLive() {
		legacyMode = false;	
	}
	
	/**
	 * Gates the once-a-second polling in drawOld.
	 */
	private boolean widgetLoaded = false;
	
	/**
	 * Set when the manager has no provider info for the id; the tile bitmap then shows only its
	 * background.
	 */
	private boolean broken = false;

	private boolean fullTile = false;
	
	private boolean legacyMode = true;
	
	private boolean transparent;
	
	/**
	 * Gives the view a fixed size rounded to whole cells, hides it and parks it in the shared fake
	 * host so it can render off-screen. The view's own createTileBitmap then produces the first
	 * snapshot.
	 */
	private void loadWidgetOld(WidgetItem wi) {
		
		int widgetId = wi.widgetId;

		AppWidgetProviderInfo widgetInfo = WidgetHostHolder.mWidgetManager.getAppWidgetInfo(widgetId);
		if (widgetInfo == null) {
			broken = true;
			return;
		}

		L7AppWidgetHostView theView = null;

		try {
			theView = (L7AppWidgetHostView) L7AppWidgetHostView.getViewFromCache(parent, widgetId, widgetInfo);
		} catch (OutOfMemoryError oom) {
			Log.e("gllauncher", "FATAL: OOM at loadWidgetOld()", oom);
			// On this path widgetLoaded stays false, so drawOld never polls this tile.
			mSparkled = true;
			return;
		}

		int minW = widgetInfo.minWidth;
		int minH = widgetInfo.minHeight;

		int cellSize = TILE_WIDTH - 26;

		if (fullTile)
			cellSize = TILE_WIDTH;

		// round the requested size up to whole cells
		minW = (minW + cellSize) / cellSize;
		// With cellSize 100, a minWidth of 150 gives (150+100)/100 = 2 cells, which becomes 200. A
		// minWidth of 200 gives 3 cells and 0 gives 1.
		minH = (minH + cellSize) / cellSize;
		
		minW *= cellSize;
		minH *= cellSize;

		theView.measure(View.MeasureSpec.makeMeasureSpec(minW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(minH, View.MeasureSpec.EXACTLY));

		theView.layout(0, 0, minW, minH);

		theView.setAppWidget(widgetId, widgetInfo);
		
		this.widgetId = widgetId;
		this.widgetManager = WidgetHostHolder.mWidgetManager;
		this.widgetHost = WidgetHostHolder.mWidgetHost;
		this.widgetView = theView;
		theView.tile = this;
		
		theView.setVisibility(View.GONE);
		
		// A view can have only one parent, so a cached view that is already attached is not added
		// again.
		if (theView.getParent() == null)
			WidgetHostHolder.fakeHostForAppWidget.addView(theView);

		try {
			widgetView.createTileBitmap();
		} catch (OutOfMemoryError e) {
			Log.e("gllauncher", "OOM at loadWidgetHub");
		}
		
		widgetLoaded = true;
	}
	
	// hack for 4x1 weather in Beautiful Widgets
	private boolean bwHack;
	
	
	private void loadWidget(WidgetItem wi) {

		if (legacyMode) {
			loadWidgetOld(wi);
			return;
		}
		
		Log.d("gllauncher", "NEW WIDGET LOAD id "+wi.widgetId);
		
		int widgetId = wi.widgetId;
		
		AppWidgetProviderInfo widgetInfo = WidgetHostHolder.mWidgetManager.getAppWidgetInfo(widgetId);

		if (widgetInfo == null) {
			broken = true;
			return;
		}

		L7AppWidgetHostView theView = null;

		try {
			theView = (L7AppWidgetHostView) L7AppWidgetHostView.getViewFromCache(parent, widgetId, widgetInfo);
		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "**** FATAL: loadWidget() View CACHE OOM", oom);
			mSparkled = true;
			return;
		}
		
		// hack for 4x1 weather in Beautiful Widgets
		bwHack = false;
		// The flag turns on the 8-unit vertical shift applied in draw and createTileBitmap.
		if (widgetInfo.provider!=null) {
			Log.i(TAG, "widget provider "+widgetInfo.provider.getClassName());
			if (widgetInfo.provider.getClassName().equals("com.levelup.beautifulwidgets.Weather14")) {
				bwHack = true;
				Log.i(TAG, "Beautiful weather 4x1 hack enabled.");
			}	
		}
		
		theView.setAppWidget(widgetId, widgetInfo);
		
		this.widgetId = widgetId;
		this.widgetManager = WidgetHostHolder.mWidgetManager;
		this.widgetHost = WidgetHostHolder.mWidgetHost;
		this.widgetView = theView;
		theView.tile = this;
		
		theView.setVisibility(View.VISIBLE);
		
		if (theView.getParent() == null || (theView.getParent()!=null)) {
			
			// By default the view takes the tile's own rect size. fullTile replaces this with a
			// size derived from the widget's requested cells.
			Rect me = calcMyRect();

			wOffset = me.width();
			hOffset = me.height();

			Log.i(TAG, "widget requests "+widgetInfo.minWidth+"x"+widgetInfo.minHeight);
			if (fullTile) {
				int xCells = Math.round((float) widgetInfo.minWidth / (72.0f * ViewGlobals.DENSITY));
				// Cells are the requested size divided by 72dp, rounded. With DENSITY 1.5 and
				// minHeight 294, 294/108 = 2.72, which rounds to 3.
				int yCells = Math.round((float) widgetInfo.minHeight / (72.0f * ViewGlobals.DENSITY));
				
				Log.i(TAG, "That makes "+xCells+"x"+yCells);
				
				int w = (getTileWidth() + (MARGIN*2))/4;
				int h = (getTileHeight() + (MARGIN*1));
				
				wOffset = (MARGIN*0);
				hOffset = (MARGIN*0);

				wOffset = wOffset + (4 * w) + ((xCells-1) * (0));
			    // Width comes to four quarters of the tile width plus two margins, less the
			    // integer-division remainder. Height is yCells rows of tile height plus one
			    // margin. For example, a tile height of 100, a MARGIN of 10 and 2 cells give 220.
			    hOffset = hOffset + (yCells * h) + ((yCells-1) * (0));
			    
			    wOffset -= (MARGIN*0);
			    hOffset -= (MARGIN*0);
			}
			
			AbsoluteLayout.LayoutParams lp =
	        new AbsoluteLayout.LayoutParams(
	                wOffset,
	                hOffset,
	                me.left,
	                me.top);
			
            // The view is removed and added again so the new size and position params take effect.
            if (theView.getParent() != null) WidgetHostHolder.fakeHostForAppWidget.removeView(theView);
            WidgetHostHolder.fakeHostForAppWidget.addView(theView, lp);
                        
            theView.setDrawingCacheEnabled(false);
		}
		

		// The live view draws itself, so the stale tile bitmap is dropped; createTileBitmap
		// rebuilds it when a snapshot is needed.
		if (this.tileBitmap!=null) {
			if (!this.tileBitmap.isRecycled()) BitmapFactory.recycle(this.tileBitmap);
			this.tileBitmap = null;
		}
		
		widgetLoaded = true;
	}

	/**
	 * Re-reads the stored record and sets the mode from the existence of the private file
	 * widget_<id>_live. Any failure to open it, including absence, means legacy mode. Full alpha
	 * and a scheduled repaint make the tile appear.
	 */
	@Override
	public void bind(TestView parentView) {
		super.bind(parentView);
		
		WidgetItem wi = LaunchDb.getInstance(parent.getContext()).getWidgetTileInfo(id);

		if ("transparent".equals(wi.bkg)) {
			transparent = true;
		} else {
			transparent = false;
		}
		
		// live mode is enabled when the marker file exists
		
		legacyMode = true;
		
		try {
			InputStream is = parentView.getContext().openFileInput("widget_"+id+"_live");
			is.close();
			legacyMode = false;
		} catch (Exception e) {
			legacyMode = true;
		}
		
		loadWidget(wi);
		
		baseAlphaProtected = 255;
		parent.scheduleInvalidate();
	}

	/**
	 * In live mode the base tile is drawn first. The widget view is then re-laid out to follow the
	 * tile's current rect, shifted by screenMidY, so it moves with the tile.
	 */
	@Override
	public boolean draw(Canvas c) {
		
		if (legacyMode) {
			return drawOld(c);
		}

		boolean ret = super.draw(c);

		int xOff = 0;
		int yOff = 0;

		if (fullTile)
			xOff = BaseTile.MARGIN;

		if (fullTile)
			yOff = BaseTile.MARGIN;

		// Beautiful Widgets 4x1 needs an 8dp vertical shift
		int bwOffX = 0;
		int bwOffY = 0;
		if (bwHack) {
			bwOffY = (int) mkUnit(8);
		}
		
	
		if (widgetView!=null) {
			// With fullTile the view starts two margins left of and one margin above the tile. Its
			// width is wOffset plus those two margins.
			widgetView.layout(mTileRc.left - xOff*2 - bwOffX,
							mTileRc.top + parent.screenMidY - yOff + bwOffY,
							mTileRc.left + wOffset + bwOffX,
							mTileRc.top + parent.screenMidY + hOffset + bwOffY);
		}
		
		return ret;
	}
	
	
	/**
	 * Only when the base reports the tile drawn, the widget is loaded, the system is ready and
	 * scrolling is settled or animating does it poll and schedule another frame, keeping the
	 * polling loop running.
	 */
	public boolean drawOld(Canvas c) {
		boolean ret = super.draw(c);

		if (ret) {
			if (widgetLoaded && parent.systemReady && (parent.isScrollFinished()||parent.animateScroll)) {
				updateAnimation();
				parent.scheduleInvalidate();
			}
		}
		
		return ret;
	}
	
	/**
	 * Reuses the tile bitmap when possible and clears it. The snapshot is stretched into a target
	 * rect that, for fullTile, matches the live layout in draw, so the snapshot sits where the
	 * view was.
	 */
	@Override
	protected Bitmap createTileBitmap() {
		if (legacyMode) return createTileBitmapOld();
		
		
		if (this.tileBitmap == null || this.tileBitmap.isRecycled()) {
			this.tileBitmap = BitmapFactory.createBitmap(TILE_WIDTH * 2 + MARGIN, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
			myCanvas = new Canvas(tileBitmap);
		} else {
			myCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}
		
		if (!transparent) myCanvas.drawColor(TestView.currentThemeColor);

		if (broken)
			return this.tileBitmap;

		if (widgetContents == null || widgetContents.isRecycled())
			return this.tileBitmap;

		Rect s = new Rect(0, 0, widgetContents.getWidth(), widgetContents.getHeight());
		Rect t = new Rect(0, 0, tileBitmap.getWidth(), tileBitmap.getHeight());
		
		if (fullTile) {
			t.left -= BaseTile.MARGIN*2;
			t.top -= BaseTile.MARGIN;
			t.right = wOffset;
		    t.bottom = hOffset;
		}
		
		// Beautiful weather fix
		if (bwHack) {
			t.top += 8;
			t.bottom += 8;
		}
		
		myCanvas.drawBitmap(widgetContents, s, t, this.sharedPaint);

		return this.tileBitmap;
	}
	
	/**
	 * Fits the snapshot into the 2*TILE_WIDTH+MARGIN by TILE_WIDTH area and centres it. Scale and
	 * offsets are recorded for tap mapping.
	 */
	protected Bitmap createTileBitmapOld() {
		if (this.tileBitmap == null || this.tileBitmap.isRecycled()) {
			this.tileBitmap = BitmapFactory.createBitmap(TILE_WIDTH * 2 + MARGIN, TILE_WIDTH, Bitmap.Config.ARGB_8888, this);
			myCanvas = new Canvas(tileBitmap);
		} else {
			myCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}
		
		if (!transparent) myCanvas.drawColor(TestView.currentThemeColor);

		if (broken)
			return this.tileBitmap;

		if (widgetContents == null || widgetContents.isRecycled())
			return this.tileBitmap;

		float w = widgetContents.getWidth();
		float h = widgetContents.getHeight();

		boolean scale = false;

		if (w > (TILE_WIDTH * 2 + MARGIN) || h > (TILE_WIDTH)) {
			scale = true;
		}

		if (scale) {
			float ratio = (float) w / (float) h;

			// With a 210x100 area and a 420x100 snapshot, the ratio is 4.2, so w=210 and h=50.
			// That gives mX=0, mY=25, and scaleX and scaleY both 2.
			if (w > h) {
				w = (TILE_WIDTH * 2 + MARGIN);
				h = (int) ((float) w / ratio);
			} else {
				h = (TILE_WIDTH);
				w = (int) ((float) h * ratio);
			}

			// the offsets are kept for mapping taps back onto the widget
			this.mX = (((TILE_WIDTH * 2 + MARGIN) / 2) - w / 2);
			this.mY = ((TILE_WIDTH / 2) - h / 2);

			scaleX = (float) widgetContents.getWidth() / w;
			scaleY = (float) widgetContents.getHeight() / h;
			myCanvas.drawBitmap(widgetContents, new Rect(0, 0, widgetContents.getWidth(), widgetContents.getHeight()), new Rect((int) this.mX, (int) this.mY, (int) (this.mX + w),
					(int) (this.mY + h)), sharedPaint);
		} else {
			// A snapshot that fits is centred at 1:1 with unit scales.
			mX = (((TILE_WIDTH * 2 + MARGIN) / 2) - w / 2);
			mY = ((TILE_WIDTH / 2) - h / 2);
			scaleX = 1.0f;
			scaleY = 1.0f;
			myCanvas.drawBitmap(widgetContents, mX, mY, this.sharedPaint);
		}

		return this.tileBitmap;
	}

	/**
	 * dispose treats -1 as no bound widget.
	 */
	public int widgetId;

	public AppWidgetManager widgetManager;

	public AppWidgetHost widgetHost;
	
	public L7AppWidgetHostView widgetView;
	
	/**
	 * Releases the widget id from the host and detaches the view. The stored record is deleted
	 * even when no widget was bound.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (this.widgetId != -1 && this.widgetManager != null) {
			this.widgetHost.deleteAppWidgetId(this.widgetId);
			WidgetHostHolder.fakeHostForAppWidget.removeView(widgetView);
			Log.i(TAG, "***** WIDGET " + this.widgetId + " has been disposed (tile " + id + ").");
		}
		// Remove the stored widget info
		LaunchDb.getInstance(parent.getContext()).deleteWidgetInfo(id);
	}

	/**
	 * Snapshot shown in the tile bitmap. It is recycled by permaRecycle, startDraggingSession and
	 * restoreWidgetView.
	 */
	protected Bitmap widgetContents;

	@Override
	public int getTileWidth() {
		// Two cells wide plus the margin between them, matching the two reserved slots.
		return TILE_WIDTH * 2 + MARGIN;
	}

	@Override
	public int getReservedSpace() {
		return 2;
	}

	@Override
	public void onBeginTileEdit() {

	}

	@Override
	public void launchActivity() {

	}

	@Override
	protected void writeCustomExport(Writer w) throws Exception {
		// Writes two key:value lines for this tile's export.
		w.write("TILE_WIDGETID:" + this.widgetId + "\n");
		w.write("TILE_TRANSPARENT:" + transparent + "\n");
	}

	
	// widget status
	
	private long lastUpdate = 0;
	
	/**
	 * Passed to createTree on each poll.
	 */
	private Object[] contents = new Object[512];
	
	@Override
	public void permaRecycle() {
		super.permaRecycle();
		if (this.widgetContents != null) {
			BitmapFactory.recycle(this.widgetContents);
			this.widgetContents = null;
		}
		// Only the view's visibility changes; it stays attached to the fake host.
		if (this.widgetView!=null) widgetView.setVisibility(View.GONE);
	}
	
	@Override
	public void dive(boolean switching) {
		if (legacyMode) {
			super.dive(switching);
			return;
		}
		
		// A non-switching dive snapshots the view first, so the tile bitmap can stand in once the
		// view is hidden.
		if (!switching) startDraggingSession();
		
		if (widgetView!=null) widgetView.setVisibility(View.GONE);
		
		super.dive(switching);
	}

	@Override
	public void surface(boolean switching) {
		super.surface(switching);
	}

	/**
	 * The drawing cache is copied into an immutable ARGB_8888 bitmap because destroyDrawingCache
	 * frees the cache. The old bitmaps are freed first, and the view is then hidden so only the
	 * snapshot shows while the tile moves.
	 */
	@Override
	public void startDraggingSession() {
		if (!legacyMode) {

			// Prepare a screenshot of the view
			
			if (this.widgetContents!=null && !widgetContents.isRecycled()) {
				BitmapFactory.recycle(widgetContents);
				widgetContents = null;
			}
			
			if (tileBitmap!=null) {
				if (!tileBitmap.isRecycled()) BitmapFactory.recycle(tileBitmap);
				tileBitmap = null;
			}
			
			if (widgetView!=null) {
				widgetView.setDrawingCacheEnabled(true);
				
				Bitmap bmp = widgetView.getDrawingCache(true);
				if (bmp!=null) {
					widgetContents = bmp.copy(Bitmap.Config.ARGB_8888, false);
					widgetView.destroyDrawingCache();
				}
				
				widgetView.setDrawingCacheEnabled(false);
				
				widgetView.setVisibility(View.GONE);
			}
	
		}
	}

	@Override
	public void unselect(boolean switching) {
		
		super.unselect(switching);
		if (!legacyMode) {
			// Only a non-switching unselect brings the live view back.
			if (!switching) {
				restoreWidgetView();
			}
		}
	}
	
	/**
	 * Puts the view back at the tile's rect and frees the snapshot and tile bitmap, since the view
	 * again draws itself.
	 */
	public void restoreWidgetView() {
		if (!legacyMode) {
			if (widgetView!=null) {
				Rect rc = calcMyRect();
				widgetView.layout(rc.left, rc.top, rc.right, rc.bottom);
				widgetView.setVisibility(View.VISIBLE);
				
				Log.i("gllauncher", "Widget view has been made visible");
			}
			if (this.widgetContents!=null && !widgetContents.isRecycled()) {
				BitmapFactory.recycle(widgetContents);
				widgetContents = null;
			}
			
			if (tileBitmap!=null) {
				if (!tileBitmap.isRecycled()) BitmapFactory.recycle(tileBitmap);
				tileBitmap = null;
			}
		}
	}
	
	@Override
	public void newFlyOut(int delay) {
		
		if (!legacyMode) {
			// The snapshot is taken before the animation starts, so the animated tile shows the
			// widget's content.
			this.startDraggingSession();
		}
		
		super.newFlyOut(delay);
	}
	
	@Override
	public void newFadeOut(int delay) {
		if (!legacyMode) {
			this.startDraggingSession();
		}
		
		super.newFadeOut(delay);
	}
	
	@Override
	public void hide() {
		if (!legacyMode) {
			if (widgetView!=null) widgetView.setVisibility(View.GONE);	
		}
		super.hide();
	}
	
	/**
	 * Takes the bitmap reference as the new snapshot and rebuilds the tile bitmap, retrying once
	 * after a GC. If both attempts fail, the method returns without scheduling a repaint.
	 */
	public void widgetUpdated(Bitmap newContent) {
        this.widgetContents = newContent;

        try {
            this.tileBitmap = createTileBitmap();
        } catch (OutOfMemoryError oom) {
        	System.gc();
        	try {
        		this.tileBitmap = createTileBitmap();
        	} catch (OutOfMemoryError dual) {
        		Log.e("gllauncher", "OOM at widget hub update.");
                return;
        	}
           
        }

        // If no repaint is pending and scrolling has finished, invalidate
        if (!parent.doRepaint && parent.isScrollFinished()) {
            parent.scheduleInvalidate();
        }
    }
	
	
	public void updateAnimation() {
		long now = System.currentTimeMillis();
		
		// With lastUpdate at 1000, a call at 1800 does nothing and a call at 2001 polls.
		if (now - lastUpdate > 1000) {
			lastUpdate = now;
			checkWidgetState();
		}
	}
	
	/**
	 * createTree walks the view tree and sets holder.value when something changed. Only then is
	 * the snapshot re-rendered, and an OOM keeps the old one.
	 */
	private void checkWidgetState() {
		if (widgetView==null) return;
		
		widgetView.changed = false;
		BoolHolder holder = new BoolHolder();
		holder.value = false;
		
		widgetView.createTree(widgetView, 0, holder, contents);
		
		if (holder.value) {
			try {
				widgetView.createTileBitmap();
			} catch (OutOfMemoryError e) {
			}
		}
	}

	
	private Canvas myCanvas;

	@Override
	public boolean onSingleTapConfirmed(float mx, float my, long clickDuration) {
		
		// Returning false in live mode lets the touch reach the real widget view.
		if (!legacyMode) {
			return false;
		}
		
		if (parent.selectedTile==null) {
			Rect myRc = calcMyRect();
			
			if (myRc.contains((int) mx, (int) my)) {
				
				if (widgetView!=null) {
					// The tap is moved into snapshot coordinates. Using the 420x100 example, a tap
					// 50 right and 45 below the tile origin gives (50, 20), which scales to (100,
					// 40).
					float posX = mx - myRc.left - mX;
					float posY = my - myRc.top - mY;
					
					posX=posX*scaleX;
					posY=posY*scaleY;
					
					widgetView.simulateClick(posX, posY);
				}
				
				return true;
			}
		} else {
			// While another tile is selected, taps inside this tile are consumed without reaching
			// the widget.
			Rect myRc = calcMyRect();
			
			if (myRc.contains((int) mx, (int) my)) {
				return true;
			}
		}
		return false;
	}

	private Paint sharedPaint = createSharedPaint();

	/**
	 * Written by createTileBitmapOld and read by onSingleTapConfirmed; they stay 0 until the first
	 * legacy render.
	 */
	private float mX;
	private float mY;

	private float scaleX;
	private float scaleY;

	/**
	 * Live view size computed in loadWidget, used by draw for layout and by createTileBitmap for
	 * the fullTile target rect.
	 */
	private int wOffset;
	private int hOffset;
}
