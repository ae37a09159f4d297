/*
 * Draws the launcher's tile screen and lets the user scroll, rearrange and launch tiles. One
 * static tile list is shared by every instance. Settings from LaunchDb flow through
 * processSettings into static and instance fields that draw, the scroll code and the launch
 * animations read. Each draw call advances the scroller and the Animator, paints the tiles and the
 * arrow, search and widget buttons, and asks for another frame while anything still moves. The
 * grid helpers treat the layout as two columns in portrait and two rows in landscape, so most of
 * them branch on CURRENT_ORIENTATION. scheduleInvalidate repaints only after bindingFinished and
 * only once setViewSwitcher has supplied a switcher.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Scroller;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPToast;

import info.wellavan.launcher7.anim.AnimationTask;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.ExponentInterpolator;
import info.wellavan.launcher7.anim.IAnimRunnable;
import info.wellavan.launcher7.anim.IAnimationTask;
import info.wellavan.launcher7.anim.L7Scroller;
import info.wellavan.launcher7.anim.OverScroller;
import info.wellavan.launcher7.apppicker.AllAppsView;
import info.wellavan.launcher7.apppicker.AppGrid;
import info.wellavan.launcher7.db.IEmptyBitmapProvider;
import info.wellavan.launcher7.db.IIconCacheProvider;
import info.wellavan.launcher7.db.IUpdateAppPickerSettings;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.Settings2;
import info.wellavan.launcher7.mail.INotifyMailCount;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.ContactTile;
import info.wellavan.launcher7.tiles.CubeTile;
import info.wellavan.launcher7.tiles.FolderTile;
import info.wellavan.launcher7.tiles.Hub;
import info.wellavan.launcher7.tiles.MailTile;
import info.wellavan.launcher7.tiles.NodTypes;
import info.wellavan.launcher7.tiles.PhoneTile;
import info.wellavan.launcher7.tiles.SMSTile;
import info.wellavan.launcher7.tiles.VerticalHub;
import info.wellavan.launcher7.tiles.WelcomeTile;
import info.wellavan.launcher7.tiles.WidgetHub;
import info.wellavan.launcher7.tiles.WidgetTile;
import info.wellavan.launcher7.views.IViewSwitcher;
import info.wellavan.launcher7.views.ViewGlobals;
import info.wellavan.launcher7.views.Wp7AppPickerView;
import info.wellavan.launcher7.widgets.L7AppWidgetHostView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The main tile view of the launcher.
 */
public class TestView extends View implements INotifyMailCount {

    /**
     * Chosen in processSettings by matching settings.animation against the three string constants
     * below; an unrecognized string leaves the previous mode in place.
     */
    public static enum AnimationState {
        ANIM_FLY, ANIM_FADE, ANIM_OFF
    };

    /**
     * Copied from settings.staticBackground each time processSettings runs.
     */
    public boolean staticBackground = false;

    /**
     * Each of these flag constants is a distinct single bit, so several can be ORed into one int
     * and tested with a mask.
     */
    public static final int CLOSE_FOLDERS = 0x10000;
    public static final int ALLOW_ROTATING_TILES = 0x100000;
    public static final int NO_APPDRAWER_TILES = 0x200000;
    public static final int HIDE_SEARCH = 0x400000;
    public static final int USE_SYSFONT = 0x80000;
    public static final int TILE_174 = 0x20000;
    public static final int ENABLE_FOLDER_ACTIVITY = 0x4000;

    /**
     * Compared with settings.animation in processSettings to pick currentAnimationMode.
     */
    public static final String ANIMATION_FLY = "fly";
    public static final String ANIMATION_FADE = "fade";
    public static final String ANIMATION_OFF = "off";

    /**
     * currentFlyAnimDelay is static and is overwritten by processSettings with
     * settings.animationSpeed. restoreAll, testLaunch and launch scale their start times by it.
     */
    public static final int FLY_ANIM_DELAY = 300;
    public static int currentFlyAnimDelay = 300;

    /**
     * processSettings sets this to animationSpeed - 20 and falls back to animationSpeed itself
     * when that goes negative: speed 300 gives 280, while speed 10 gives -10 and so becomes 10.
     */
    public static final int FLY_ANIM_FADE_DELAY = 180;
    public static int currentFlyAnimFadeDelay = 180;

    /**
     * Fixed base time in milliseconds for the fade mode in testLaunch and launch. Unlike the fly
     * delay, no setting changes it.
     */
    public static final int FADE_ANIM_DELAY = 290;

    public NodTypes globalNod = NodTypes.NONE;

    /**
     * All four are decoded in initView through loadBitmap. draw picks arrowBitmap or
     * arrowReverseBitmap each frame and sizes the arrow layout by arrowBitmap.
     */
    public Bitmap editTileBitmap;
    public Bitmap unpinBitmap;
    public Bitmap arrowBitmap;
    public Bitmap arrowReverseBitmap;

    /**
     * Set in initView to the hosting Activity's Application. loadIconFromDiskCache casts it to
     * IIconCacheProvider, so the application class must implement that interface.
     */
    public static Context application;

    public static final int TUTORIAL_DONE = 0x40000;

    public static final int DISABLE_APP_ICONS = 0x8000;

    public static final int DISABLE_JUMPCHARS = 0x2000;

    public static final int IMMOVABLE_BACKGROUND = 0x800;

    public static final int ANIMATE_HOMEKEY = 0x20;

    public static final int DRAWERTEXT_BLACK = 0x0400;

    public static final int LOCK_LAYOUT = 0x0080;
    public static final int WP7_MARGINAL = 0x1000;
    public static final int ANIMATE_SCROLL = 0x200;
    public static final int STATUSBAR_SHOWCHARGE = 0x100;
    public static final int APPDRAWER_STATUSBAR = 0x40;

    public static final int STATUSBAR_VISIBLE = 0x01;
    public static final int STATUSBAR_HIDDEN = 0x02;
    public static final int STATUSBAR_WP7 = 0x04;
    public static final int STATUSBAR_WP7TRANS = 0x08;
    public static final int STATUSBAR_BLACKICONS = 0x10;

    public static final int DRAWERTYPE_WP7 = 0;
    public static final int DRAWERTYPE_ANDROID = 1;

    /**
     * The most recently constructed instance. Static helpers such as forceIconRebuild, loadFromUri
     * and loadFromUriWithoutCaching reach resources and the content resolver through it.
     */
    public static TestView ME;
    /**
     * processSettings remembers the previous value before replacing it, so tiles still painted in
     * the old theme color can be recolored to the new one.
     */
    public static int currentThemeColor;
    public static int currentBackgroundColor;
    /**
     * Raised by initView and processSettings and lowered again on the next frame in draw, together
     * with oldWallpaperState.
     */
    public static boolean systemWallpaperChanged;

    /**
     * Last useSystemWallpaper value seen by draw. It is compared and updated there and drives
     * nothing else.
     */
    private boolean oldWallpaperState;
    public static boolean useSystemWallpaper;

    public static boolean showToast = true;
    public static AnimationState currentAnimationMode = AnimationState.ANIM_FLY;

    /**
     * Refreshed from the resource configuration at the start of every draw call. The grid, row and
     * scroll helpers branch on it, so they follow the orientation of the last frame drawn.
     */
    public static int CURRENT_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Together with mLockOrientation this decides whether changeOrientation rotates tiles;
     * processSettings forces it false whenever orientation is not locked.
     */
    private boolean followOrientation;
    /**
     * Set to the inverse of settings.allowOrientation. When false, changeOrientation only resets
     * currentRotation to 0.
     */
    boolean mLockOrientation;

    /**
     * Shared by the arrow, search and widget bitmaps. draw changes its alpha for the search icon
     * and sets it back to 255 afterwards, so later drawBitmap calls are not faded.
     */
    private Paint defaultPaint;

    private boolean mUseBlackIcons;

    /**
     * Global tile container
     */
    private static List<BaseTile> tiles;

    /**
     * Scroller
     */
    public float yScrollOffset;
    /**
     * Wraps two scrollers; draw copies its current Y into yScrollOffset every frame while a scroll
     * or fling is still running.
     */
    public ScrollWrapper scroller;

    /**
     * Current selected tile during re-ordering of tiles.
     */
    public BaseTile selectedTile;

    /**
     * Cleared in initView.
     */
    public BaseTile dragTargetTile;
    /**
     * A one-shot request: the next time the window regains focus, onWindowFocusChanged hides the
     * status bar and clears this flag.
     */
    public boolean focusHideStatusbar;

    /**
     * Set while launch or testLaunch animates tiles away. restoreAll, showArrow, makeTilesVisible
     * and onPickAppRequest clear it again; draw skips the arrow, search and widget buttons while
     * it is true.
     */
    private boolean hideArrow;

    /**
     * Is the current layout locked.. ie. no tile editing allowed.
     */
    public boolean lockLayout;

    /**
     * Copied from settings.useSmallerTiles. calculateTileSize reads the setting directly from
     * LaunchDb, not this field.
     */
    public boolean mSmallerTiles;

    /**
     * When true, the top of the scroll range moves up by 56 px at density 1.5, scaled by density:
     * -56 at 1.5 and -112 at 3.0.
     */
    private boolean useWP7Marginal;

    /**
     * systemReady: true == bindingFinished was called, ready to draw
     * everything
     */
    public boolean systemReady = false;

    /**
     * Start at 1 and are set to half of the portrait-normalized screen size in onLayout.
     */
    public int screenMidY = 1;
    public int screenMidX = 1;

    private boolean pollingRunning = false;

    /**
     * Raised by stopConstantAnimator and cleared by clearPollerStates.
     */
    boolean stopAnimator = false;
    boolean animatorRunning = false;

    boolean executing = false;

    /** Reference to the screen size */
    public Point screenSize = null;

    public float lastTapX = 0.0f;
    public float lastTapY = 0.0f;

    /**
     * False after a scroll, fling or forced scroll raises the UI thread to URGENT_DISPLAY
     * priority. draw puts the priority back to default once, after the scroller finishes, and sets
     * this to true.
     */
    private boolean restoredPriority = false;

    // debugging
    long lastLoop = 0;
    int framecounter = 0;

    /**
     * Fetched lazily on the first draw call and reused after that.
     */
    private KeyguardManager _kmgr = null;
    /**
     * A private copy of the widget button drawable. processSettings recycles the previous copy
     * before it makes a new one.
     */
    Bitmap mWidgetBitmap;
    Bitmap mSearchBitmap;
    /**
     * draw reads mWidgetAccess from it to decide whether to paint the widget button, so
     * processSettings must run before the first frame.
     */
    Settings2 mSettings2;

    /**
     * When true, draw never paints the search icon beneath the arrow.
     */
    boolean mHideSearch;

    public boolean animateScroll;
    /**
     * Recomputed on every frame: true while the scroller moves or the Animator reports running
     * animations. Only then does draw schedule the next frame.
     */
    public boolean doRepaint;

    Rect devRect = null;

    /**
     * Both constructors go through initView, so inflating the view from XML and creating it in
     * code give the same setup.
     */
    public TestView(Context context) {
        super(context);
        initView(context);
    }

    public TestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Returns the static list itself, not a copy, so callers that add or remove tiles change what
     * every instance draws.
     */
    public List<BaseTile> getTiles() {
        return tiles;
    }

    private static final String TAG = "gllauncher";

    /**
     * Order matters here: ME and application are set first, tile sizes are computed before
     * anything else, and the theme color gets its default before processSettings compares tiles
     * against it. Any exception is logged and the remaining steps are skipped, so later fields
     * such as scroller stay null.
     */
    private void initView(Context context) {
        try {
            ME = this;

            // The context must be an Activity, because the cast throws otherwise.
            application = ((Activity) getContext()).getApplication();

            this.setDrawingCacheEnabled(false);

            // Writes the static BaseTile size fields that every tile and every layout calculation
            // in this view uses.
            calculateTileSize();

            Log.i(TAG, "TESTVIEW.. TILES = " + tiles);
            // The list is static, so a newly created view keeps the tiles of a previous instance
            // and creates an empty list only the first time.
            if (tiles == null)
                tiles = new ArrayList<BaseTile>();

            // -- default theme color
            currentThemeColor = Color.argb(255, 118, 195, 51);
            selectedTile = null;
            dragTargetTile = null;
            this.hideArrow = false;
            useSystemWallpaper = false;
            this.oldWallpaperState = false;
            systemWallpaperChanged = true;

            // processSettings must run before yScrollOffset is set below, because it assigns
            // useWP7Marginal.
            Settings1 settings = LaunchDb.getInstance(context).getSettings1();
            Settings2 set2 = LaunchDb.getInstance(context).getSettings2();
            processSettings(context, settings, set2);

            // Starts the view at the top of the scroll range, which lies above zero when the
            // marginal setting is on.
            if (this.useWP7Marginal) {
                this.yScrollOffset = -56 * ViewGlobals.DENSITY / 1.5f;
            } else
                this.yScrollOffset = 0;

            // ScrollWrapper reads useOverscroll on each call, not at construction, so building it
            // after processSettings only matters for the listener it captures.
            scroller = new ScrollWrapper(context);

            unpinBitmap = loadBitmap(this, R.drawable.unpin);
            arrowBitmap = loadBitmap(this, R.drawable.arrow);

            editTileBitmap = loadBitmap(this, R.drawable.edit);
            arrowReverseBitmap = loadBitmap(this, R.drawable.arrowrev);

            // Anti-aliasing and bitmap filtering keep the arrow smooth when draw rotates it.
            this.defaultPaint = new Paint();
            this.defaultPaint.setAntiAlias(true);
            this.defaultPaint.setFilterBitmap(true);
        } catch (Exception exc) {
            // Errors are only logged, so the view may still be attached with default values.
            Log.e(TAG, "error in view init", exc);
        }
    }

    /**
     * Applies the given settings to this view.
     */
    private void processSettings(Context context, Settings1 settings,
            Settings2 settings2) {

        // Kept for draw, which checks its widget access bits every frame.
        mSettings2 = settings2;

        // These fields are static, so the new delay applies to every instance even though it is
        // assigned through this.
        this.currentFlyAnimDelay = settings.animationSpeed;
        this.currentFlyAnimFadeDelay = settings.animationSpeed - 20;
        if (this.currentFlyAnimFadeDelay < 0)
            this.currentFlyAnimFadeDelay = this.currentFlyAnimDelay;

        // With the wallpaper background, the window shows the system wallpaper through a
        // transparent background drawable. currentBackgroundColor keeps whatever value it had
        // before.
        if ("wallpaper".equals(settings.background)) {
            useSystemWallpaper = true;
            systemWallpaperChanged = true;
            Window w = ((Activity) getContext()).getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER,
                    WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            w.setBackgroundDrawable(new ColorDrawable(0));
        } else {
            systemWallpaperChanged = true;
            useSystemWallpaper = false;
            Window w = ((Activity) getContext()).getWindow();
            // Clears only FLAG_SHOW_WALLPAPER and leaves the other window flags alone.
            w.setFlags(0, WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            try {
                // Color.parseColor throws on a string it cannot read, such as an empty one, and
                // the catch then uses a fixed fallback color.
                currentBackgroundColor = Color.parseColor(settings.background);
            } catch (Exception ex) {
                currentBackgroundColor = 0xff87c333;
            }
            w.setBackgroundDrawable(new ColorDrawable(currentBackgroundColor));
        }

        // ** if we're changing theme color, update all tiles with color that matched the current theme color with the new theme color
        int oldThemeColor = currentThemeColor;
        // The old theme color was captured just above. Tiles whose color equals it follow the
        // theme change; tiles with any other custom color keep it.
        currentThemeColor = settings.theme;
        this.useOverscroll = settings.overscroll;
        this.useWP7Marginal = settings.wp7Marginal;

        Log.d(TAG, "Updating global colors.");
        for (BaseTile t : tiles) {
            if (t.getColor() == oldThemeColor) {
                Log.d(TAG, "Updating tile " + t.getId() + ", color " + t.getColor() + " == " + oldThemeColor + " changing to " + TestView.currentThemeColor);
                t.setColor(TestView.currentThemeColor);
            }
        }


        // Only the exact string "yes" turns toasts on; any other value, including null, turns them
        // off.
        TestView.showToast = "yes".equals(settings.showNotifys);

        if (ANIMATION_FLY.equals(settings.animation))
            currentAnimationMode = AnimationState.ANIM_FLY;
        else if (ANIMATION_FADE.equals(settings.animation))
            currentAnimationMode = AnimationState.ANIM_FADE;
        else if (ANIMATION_OFF.equals(settings.animation))
            currentAnimationMode = AnimationState.ANIM_OFF;

        // ********* STATUS BAR **********

        if (settings.statusBarHidden || settings.wp7Statusbar) {
            ((Activity) getContext()).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Either the hidden status bar or the WP7-style status bar puts the window in
            // fullscreen; ViewGlobals.statusBarVisible mirrors the flag for code elsewhere.
            ViewGlobals.statusBarVisible = false;
        } else {
            ((Activity) getContext()).getWindow().setFlags(
                    0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGlobals.statusBarVisible = true;
        }

        ViewGlobals.animateHomeKey = settings.animateHomeKey;

        lockLayout = settings.lockLayout;

        animateScroll = settings.animateScroll;

        staticBackground = settings.staticBackground;

        mSmallerTiles = settings.useSmallerTiles;

        mUseBlackIcons = settings.blackIcons;

        // Inverted on purpose: allowing system orientation means tiles are not rotated by hand,
        // and changeOrientation then only resets the rotation.
        mLockOrientation = !settings.allowOrientation;

        // On a plain background the search icon follows the WPTheme dark or light mode. Over the
        // wallpaper it follows the black-icons setting instead, because the theme says nothing
        // about the wallpaper's colors.
        if (!useSystemWallpaper) {
            if (WPTheme.isDark())
                mSearchBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.search)).getBitmap();
            else
                mSearchBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.searchrev)).getBitmap();
        } else {
            mSearchBitmap = mUseBlackIcons
                    ? ((BitmapDrawable) getResources().getDrawable(R.drawable.searchrev)).getBitmap()
                    : ((BitmapDrawable) getResources().getDrawable(R.drawable.search)).getBitmap();
        }
        // The old copy is recycled before a new one replaces it; the isRecycled check keeps a
        // second recycle from happening.
        if (mWidgetBitmap != null) {
            if (!mWidgetBitmap.isRecycled())
                mWidgetBitmap.recycle();
        }

        // The widget button drawable follows the same rule as the search icon.
        int id;
        if (!useSystemWallpaper)
            id = WPTheme.isDark() ? R.drawable.reg : R.drawable.reg_rev;
        else
            id = mUseBlackIcons ? R.drawable.reg_rev : R.drawable.reg;

        BitmapDrawable d1 = (BitmapDrawable) getResources().getDrawable(id);
        // copy makes a new bitmap, so the recycle above frees only this private copy and never the
        // bitmap held by the resource drawable.
        mWidgetBitmap = d1.getBitmap().copy(d1.getBitmap().getConfig(), false);

        // Tile rotation follows the device only when the rotation setting is on and orientation is
        // locked; otherwise it stays off.
        followOrientation = settings.rotation;
        if (!mLockOrientation)
            followOrientation = false;

        mHideSearch = settings.hideSearch;

        // Runs last so the picker sees the final useSystemWallpaper and currentBackgroundColor
        // values.
        determineAppPickerBackground(settings);
    }

    /**
     * The hosting context must implement IUpdateAppPickerSettings. The settings are pushed first,
     * then the picker's background is set: transparent over the wallpaper, and black or white only
     * when the home background is exactly that color. Any other color leaves the picker's
     * background unchanged.
     */
    public void determineAppPickerBackground(Settings1 settings) {
        IUpdateAppPickerSettings iface = (IUpdateAppPickerSettings) getContext();
        iface.updateAppPickerSettings(settings);
        AllAppsView picker = iface.getAppPickerView();
        if (picker instanceof Wp7AppPickerView) {
            Wp7AppPickerView view = (Wp7AppPickerView) picker;
            if (useSystemWallpaper)
                view.setBackgroundColor(0);
            else if (TestView.currentBackgroundColor == Color.BLACK)
                view.setBackgroundColor(Color.BLACK);
            else if (TestView.currentBackgroundColor == Color.WHITE)
                view.setBackgroundColor(Color.WHITE);
        } else if (picker instanceof AppGrid) {
            AppGrid grid = ((AppGrid) picker);
            if (useSystemWallpaper)
                grid.setBackgroundColor(0);
            else if (TestView.currentBackgroundColor == Color.BLACK)
                grid.setBackgroundColor(Color.BLACK);
            else if (TestView.currentBackgroundColor == Color.WHITE)
                grid.setBackgroundColor(Color.WHITE);
        }
    }

    public void startPoller(boolean force) {
    }

    public void stopPoller() {
    }

    /**
     * Only clears stopAnimator.
     */
    public void clearPollerStates() {
        stopAnimator = false;
    }

    public void startConstantAnimator(boolean force) {
    }

    /**
     * Only raises stopAnimator; clearPollerStates lowers it again.
     */
    public void stopConstantAnimator() {
        stopAnimator = true;
    }

    /**
     * Static entry point for code that has no reference to the view. It does nothing before any
     * instance has been constructed.
     */
    public static void forceIconRebuild() {
        if (ME != null)
            ME.doIconRebuild();
    }

    /**
     * Sends each scroll call either to the OverScroller or to the L7Scroller, according to the
     * outer useOverscroll value read at the moment of the call. Switching setOverscroller during a
     * scroll therefore changes which scroller draw queries.
     */
    private class ScrollWrapper {

        private L7Scroller s;
        private OverScroller os;
        private Scroller sNI;
        private OverScroller osNI;
        private ExponentInterpolator interp = new ExponentInterpolator(6.0f);

        public ScrollWrapper(Context c) {
            this.interp.test = true;
            // mListener is a field initializer of the outer class and has already run when
            // initView builds this wrapper, so the OverScroller receives a non-null squeeze
            // listener.
            this.os = new OverScroller(c,
                    this.interp,
                    mListener);
            this.s = new L7Scroller(c, this.interp);
            this.osNI = new OverScroller(c, mListener);
            this.sNI = new Scroller(c);
        }

        /**
         * isFinished, computeScrollOffset and getCurrY must all pick the same scroller, or draw
         * would read a position from the one that is not moving.
         */
        public boolean isFinished() {
            return useOverscroll ? os.isFinished() : s.isFinished();
        }

        public boolean computeScrollOffset() {
            return useOverscroll ? os.computeScrollOffset() : s.computeScrollOffset();
        }

        public int getCurrY() {
            return useOverscroll ? os.getCurrY() : s.getCurrY();
        }

        public void abortAnimation() {

            if (TestView.this.useOverscroll) {
                os.abortAnimation();
            } else {
                s.abortAnimation();
            }
        }

        public void startScroll(int startx, int starty, int dx, int dy) {

            // Scroll requests that arrive while the Animator runs tile animations are silently
            // dropped. startScrollForced is the only way past this check.
            if (!Animator.mAnimator.isAnimationRunning()) {
                if (TestView.this.useOverscroll) {
                    os.startScroll(startx, starty, dx, dy);
                } else {
                    s.startScroll(startx, starty, dx, dy);
                }
            }
        }

        public void startScroll(int startx, int starty, int dx, int dy, int d) {

            if (!Animator.mAnimator.isAnimationRunning()) {
                if (TestView.this.useOverscroll) {
                    os.startScroll(startx, starty, dx, dy, d);
                } else {
                    s.startScroll(startx, starty, dx, dy, d);
                }
            }
        }

        /**
         * This eight-argument overload always uses the L7Scroller and the ten-argument one always
         * uses the OverScroller; doFling chooses between them with useOverscroll.
         */
        public void fling(int startx, int starty,  int vx, int vy,  int minx, int maxx, int miny, int maxy) {

            if (!Animator.mAnimator.isAnimationRunning())
                s.fling(startx, starty,  vx, vy,  minx, maxx, miny, maxy);
        }

        public void fling(int startx, int starty,  int vx, int vy,  int minx, int maxx, int miny, int maxy,  int ox, int oy) {

            if (!Animator.mAnimator.isAnimationRunning())
                os.fling(startx, starty,  vx, vy,  minx, maxx, miny, maxy,  ox, oy);
        }

        /**
         * Bypasses the running-animation check that both startScroll overloads apply.
         */
        public void startScrollForced(int startx, int starty, int dx, int dy, int d) {

            if (TestView.this.useOverscroll)
                os.startScroll(startx, starty, dx, dy, d);
            else
                s.startScroll(startx, starty, dx, dy, d);
        }

        /**
         * Only used in a log line in doFling.
         */
        public String getImplementation() {
            return "OverScroller:" + os.getClass().toString() + " L7:" + s.getImplementation();
        }
    }

    private boolean useOverscroll;

    /**
     * Frame loop. It skips drawing while the keyguard blocks input, advances the scroller, runs
     * the Animator, paints tiles with the selected one last, then the arrow, search and widget
     * buttons, and finally decides whether another frame is needed.
     */
    @Override
    public void draw(Canvas canvas) {

        // Animator.wallClock is set once per frame, so every animation stepped in this frame uses
        // the same timestamp.
        Animator.wallClock = System.currentTimeMillis();

        if (_kmgr == null)
            _kmgr = (KeyguardManager) getContext().getSystemService(
                    Context.KEYGUARD_SERVICE);
        // On API 11 and later nothing is drawn and no further frame is requested while the
        // keyguard restricts input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                _kmgr.inKeyguardRestrictedInputMode()) {
            Log.d(TAG, "Keyguard active -> off");
            return;
        }

        // Updates the static orientation that the layout helpers read during this frame.
        setCurrentOrientation();

        try {

            if (ViewGlobals.screenOn) {

                doRepaint = false;
                if (!pollingRunning) {
                    startPoller(false);
                }

                if (!animatorRunning) {
                    startConstantAnimator(false);
                }

                // computeScrollOffset advances the running scroll; the new Y becomes the offset
                // used when the tiles draw.
                if (!scroller.isFinished()) {

                    scroller.computeScrollOffset();
                    this.yScrollOffset = scroller.getCurrY();
                    doRepaint = true;

                } else {

                    // Runs once after each scroll ends, undoing the URGENT_DISPLAY priority set by
                    // doScrollBy, doFling or doForcedScroll.
                    if (!this.restoredPriority) {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                        this.restoredPriority = true;
                    }
                }

                Bitmap arr = this.arrowBitmap;

                // Only keeps the two wallpaper bookkeeping fields in step with each other.
                if (this.oldWallpaperState != useSystemWallpaper
                        || systemWallpaperChanged) {
                    this.oldWallpaperState = useSystemWallpaper;
                    systemWallpaperChanged = false;
                }

                // Reversed arrow on a plain background only when it is exactly white; over the
                // wallpaper it is chosen by the black-icons setting.
                if (!useSystemWallpaper) {
                    if (currentBackgroundColor == Color.WHITE)
                        arr = this.arrowReverseBitmap;
                } else if (mUseBlackIcons)
                    arr = this.arrowReverseBitmap;
                else
                    arr = this.arrowBitmap;

                // A frame is repainted when either the scroller is moving or the Animator still
                // has work, so one source alone keeps the loop going.
                boolean animRepaint = Animator.mAnimator.runAnimations();
                if (!doRepaint)
                    doRepaint = animRepaint;

                final int count = tiles.size();

                boolean hasTransition = Animator.mAnimator.isTransitionRunning();

                // Tiles are drawn only while ViewGlobals.mMagicValue is 0.
                if (ViewGlobals.mMagicValue == 0) {
                    for (int i = 0; i < count; i++) {
                        BaseTile t = tiles.get(i);
                        // The selected tile is skipped here and drawn after the loop, so it always
                        // appears above the others.
                        if (t != selectedTile) {
                            if (!t.mSparkled)
                                try {
                                    // A CubeTile that reports isInitiator uses drawDirect only
                                    // when no transition is running, nothing is selected and it
                                    // has no touch animation; any other case goes through the
                                    // normal draw.
                                    if (!hasTransition &&
                                            t instanceof CubeTile && selectedTile == null &&
                                            ((CubeTile) t).isInitiator() && !t.mTouchAnimationRunning) {
                                        t.drawDirect(canvas);
                                    } else
                                        t.draw(canvas);
                                } catch (Exception e) {
                                    // Exceptions and Errors are caught for each tile, so one
                                    // failing tile does not stop the rest of the frame.
                                    Log.e(TAG, "Fatal drawing exception", e);
                                } catch (Error er) {
                                    Log.e(TAG, "Fatal drawing error", er);
                                }
                            else
                                t.drawSparkle(canvas);
                        }
                    }
                }

                // The arrow and its companions appear only in portrait, when no tile is selected
                // and hideArrow is off.
                if (selectedTile != null)
                    selectedTile.draw(canvas);
                else if (!hideArrow && CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {

                    // rotCoeff turns the switcher's horizontal scroll into a value from 0 to -180.
                    // With LEFT_MARGIN and MARGIN 13 and TILE_WIDTH 200, tmpW is 426; a scrollX of
                    // 213 gives 0.5 and so -90. It sets only the search icon's alpha; the arrow's
                    // angle comes from beginArrowRotation.
                    float rotCoeff = 0.0f;
                    if (viewSwitcher != null) {
                        float tmpW = BaseTile.LEFT_MARGIN + BaseTile.MARGIN + BaseTile.TILE_WIDTH * 2;
                        rotCoeff = viewSwitcher.getScrollX();
                        rotCoeff /= tmpW;
                    }
                    rotCoeff *= -180;
                    if (rotCoeff < -180)
                        rotCoeff = -180;
                    else if (rotCoeff > 0)
                        rotCoeff = 0;

                    canvas.save();

                    // Centres the arrow in the strip to the right of the two tile columns: left
                    // equals tmpw + remainingArea/2 - arrowWidth/2. On a 480 px screen with tmpw
                    // 426, that is 453 minus half the arrow's width.
                    float tmpw =
                            BaseTile.LEFT_MARGIN + BaseTile.TILE_WIDTH + BaseTile.MARGIN + BaseTile.TILE_WIDTH;
                    float remainingArea = screenSize.x - tmpw;
                    float left =
                            screenSize.x - remainingArea + remainingArea / 2.0f - arrowBitmap.getWidth() / 2;

                    // 64 px at density 1.5, scaled to the current density.
                    float top = (64 * ViewGlobals.DENSITY / 1.5f);

                    // Rotates around the arrow's own centre. save and restore keep the rotation
                    // from affecting anything drawn later in the frame.
                    canvas.rotate(this.arrowAngle, arrowBitmap.getWidth() / 2 + left, arrowBitmap.getHeight() / 2 + top);
                    canvas.drawBitmap(arr, left, top, defaultPaint);
                    canvas.restore();
                    if (!mHideSearch) {
                        if (this.mSearchBitmap != null && !this.mSearchBitmap.isRecycled()) {
                            // The search icon sits 1.5 arrow heights below the arrow and appears
                            // only while the switcher is scrolled. At rotCoeff -90 its alpha is
                            // 127, and at -180 it is fully opaque.
                            if (rotCoeff != 0.0f) {
                                int alpha = (int) (rotCoeff / -180.0f * 255.0f);
                                if (alpha < 0)
                                    alpha = 0;
                                if (alpha > 255)
                                    alpha = 255;
                                this.defaultPaint.setAlpha(alpha);
                                canvas.drawBitmap(mSearchBitmap, left, top + (4.5f * arrowBitmap.getHeight() / 3.0f), defaultPaint);
                                defaultPaint.setAlpha(255);
                            }
                        }
                    }

                    // All bits of WIDGET_ACCESS_BUTTON must be set. The button mirrors the arrow's
                    // top offset at the bottom of the portrait-normalized screen height.
                    if ((this.mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_BUTTON) == Settings2.WIDGET_ACCESS_BUTTON) {
                        if (this.mWidgetBitmap != null && !this.mWidgetBitmap.isRecycled() && this.screenSize != null) {
                            this.defaultPaint.setAlpha(255);
                            canvas.drawBitmap(mWidgetBitmap,
                                    left,
                                    (this.screenSize.y - top - mWidgetBitmap.getHeight()),
                                    defaultPaint);
                        }
                    }
                }

                // While global animations such as the arrow rotation run, the view invalidates
                // directly and skips scheduleInvalidate's checks for readiness, pause state and
                // the current screen.
                boolean globalAnimsRunning = Animator.mAnimator.runGlobalAnimations();
                if (globalAnimsRunning) {
                    this.invalidate();
                    return;
                }

                // Otherwise another frame is requested only if something moved and the activity is
                // visible and not paused.
                if (doRepaint && ViewGlobals.screenOn && !ViewGlobals.activityPaused.get())
                    this.scheduleInvalidate();

            } else {
                Log.i(TAG, "off");
            }
        } catch (Exception exc) {
            // An exception ends this frame but not the loop; the next invalidate runs draw again.
            Log.e(TAG, "error at draw:", exc);

        }
    }

    /**
     * Written by the animation task from beginArrowRotation and read by draw as the canvas
     * rotation in degrees.
     */
    float arrowAngle = 0.0f;

    Context mApp = null;

    /**
     * Animates arrowAngle from 0 to -180 when targetScreen is 1 and back from -180 to 0 for any
     * other value, over delay milliseconds. It is a global animation, so draw keeps invalidating
     * until it ends.
     */
    public void beginArrowRotation(int delay, int targetScreen) {

        Animator.wallClock = System.currentTimeMillis();

        int from, to;

        if (targetScreen == 1) {
            from = 0;
            to = -180;
        } else {
            from = -180;
            to = 0;
        }

        IAnimationTask task = new AnimationTask(AnimationTask.TAGS.UNSPECIFIED, from, to, delay,
                new IAnimRunnable() {

                    @Override
                    public void run(IAnimationTask task) {
                        arrowAngle = task.currentX();
                    }
                }, null);

        Animator.mAnimator.addGlobalAnimation(task);

    }

    /**
     * Repaints only after bindingFinished, while the activity is not paused and the switcher is on
     * screen 0. setViewSwitcher must therefore have been called before systemReady turns true.
     */
    public void scheduleInvalidate() {

        if (mApp == null)
            mApp = this.getContext().getApplicationContext();
        if (systemReady && !ViewGlobals.activityPaused.get() && viewSwitcher.getCurrentScreen() == 0)
            this.invalidate();
    }

    /**
     * Same conditions as the no-argument form, limited to the given rectangle.
     */
    public void scheduleInvalidate(int left, int top, int right, int bottom) {

        if (systemReady && !ViewGlobals.activityPaused.get() && viewSwitcher.getCurrentScreen() == 0)
            this.invalidate(left, top, right, bottom);
    }

    /**
     * Resource id 0 yields null; missing resources or stream yield a 1x1 placeholder. Otherwise
     * the resource is decoded at full size as ARGB_8888. On OutOfMemoryError it falls back to the
     * application's empty bitmap, so the application context must implement IEmptyBitmapProvider.
     * The stream is closed in every case.
     */
    public static Bitmap loadBitmap(TestView view, int resId) {

        if (resId == 0)
            return null;
        else {

            Resources res = view.getResources();
            if (res == null)
                return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

            InputStream is = res.openRawResource(resId);
            if (is == null)
                return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

            Bitmap bitmap = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                opts.inDither = false;
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = 1;

                // Receives the image's padding rectangle from decodeStream; the result is not
                // used.
                android.graphics.Rect l = new android.graphics.Rect(0, 0, 0, 0);
                bitmap = BitmapFactory.decodeStream(is, l, opts);

            } catch (OutOfMemoryError memEx) {
                // Use an empty bitmap instead
				IEmptyBitmapProvider emptyProvider =  (IEmptyBitmapProvider)view.getContext().getApplicationContext();
				bitmap = emptyProvider.getEmptyBitmap();
            } finally {
                try {
                    is.close();
                } catch (IOException ex2) {

                }
            }

            return bitmap;
        }
    }

    /**
     * Walks the rows from 0, jumping by the larger span of the tiles found at columns 0 and 1, and
     * stops at the first row where neither column has a tile origin, or at 99. Example: a two-row
     * tile at (0,0) and a one-row tile at (1,0) give a step of 2; if row 2 is empty the result is
     * (0,2). In landscape the axes swap and the walk goes along x.
     */
    public Point calcNextFreeLoc() {

        Point p = new Point();

        // iterate y's until we find an empty spot
        int y = 0;
        while (y < 99) {

            BaseTile lTile;
            BaseTile rTile;

            if (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
                lTile = findTileAt(0, y);
                rTile = findTileAt(1, y);
            } else {
                lTile = findTileAt(y, 0);
                rTile = findTileAt(y, 1);
            }

            int lInc = 0;
            int rInc = 0;

            // Only tile origins are tested, so a row covered by a tile that starts on an earlier
            // row counts as empty unless the step has already skipped past it.
            if (lTile == null && rTile == null)
                break;

            if (lTile != null)
                if (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT)
                    lInc = lTile.getReservedSpaceVert();
                else
                    lInc = lTile.getReservedSpace();
            if (rTile != null)
                if (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT)
                    rInc = rTile.getReservedSpaceVert();
                else
                    rInc = rTile.getReservedSpace();

            y += Math.max(lInc, rInc);
        }

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
            p.x = 0;
            p.y = y;
        } else {
            p.x = y;
            p.y = 0;
        }

        return p;
    }

    /**
     * Handles the app picker's result. A cancelled result returns after showing the arrow again;
     * otherwise getExtras must not be null. The new tile goes to calcNextFreeLoc, is created
     * through LaunchDb.newTile and is added to the shared list.
     */
    public void onPickAppRequest(int resultCode, Intent data) {

        this.hideArrow = false;
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        String title = data.getExtras().getString("title");
        Uri uri = (Uri) data.getExtras().get("iconuri");
        String mode = data.getExtras().getString("mode");
        String size = data.getExtras().getString("size");
        ComponentName compName = (ComponentName) data.getExtras().get("compName");
        String opts = data.getExtras().getString("opts");
        // Extras that are missing fall back to the current WPTheme color and to makeVisible false.
        int color = data.getExtras().getInt("color", WPTheme.getThemeColor());
        long[] calendars = data.getExtras().getLongArray("calendars");
        boolean makeVisible = data.getExtras().getBoolean("makeVisible", false);

        // Without a component there is nothing to launch, so the user gets a toast and no tile is
        // created.
        if (compName == null) {
            WPToast.makeText_3(getContext(), "Error!\nNo component name specified.", 1).show();
            return;
        }

        Point tilePos = this.calcNextFreeLoc();
        BaseTile tile;
        // The icon URI goes to newTile as a string, or as null when the picker sent none.
        if (uri == null) {
            tile =
                    LaunchDb.getInstance(getContext()).newTile(this,
                            tilePos.x, tilePos.y, 0, title,
                            compName.getClassName(),
                            compName.getPackageName(),
                            null,
                            mode, size, opts, calendars,
                            color);
        } else {
            tile =
                    LaunchDb.getInstance(getContext()).newTile(this,
                            tilePos.x, tilePos.y, 0, title,
                            compName.getClassName(),
                            compName.getPackageName(),
                            uri.toString(),
                            mode, size, opts, calendars,
                            color);
        }
        // Full alpha makes the tile visible at once instead of leaving the alpha that newTile gave
        // it.
        if (makeVisible)
            tile.setBaseAlpha(255);

        tiles.add(tile);
        this.scheduleInvalidate();
    }

    /**
     * Creates a widget tile through LaunchDb.newWidget. For a tile that is not live, it wires the
     * given widget id, manager, host and host view into it, links the view back to the tile and
     * renders the tile bitmap. A live tile is returned as created.
     */
    public BaseTile createNewWidgetTile(Point position,
            String size, String bkg,
            boolean fullTile, int widgetId, AppWidgetManager widgetManager,
            AppWidgetHost widgetHost, L7AppWidgetHostView view, boolean live) {

        BaseTile t = LaunchDb.getInstance(getContext()).newWidget(this,
                position.x,
                position.y,
                "",
                size,
                bkg,
                widgetId,
                fullTile,
                live);

        if (!live) {
            // WidgetHub is checked before WidgetTile; a result that is neither is returned without
            // any widget wiring.
            if (t instanceof WidgetHub) {
                WidgetHub widgetTile = (WidgetHub) t;
                widgetTile.widgetId = widgetId;
                widgetTile.widgetManager = widgetManager;
                widgetTile.widgetHost = widgetHost;
                widgetTile.widgetView = view;
                widgetTile.setLoaded();
                view.tile = widgetTile;
                try {
                    // Running out of memory while rendering is only logged; the tile is still
                    // returned.
                    widgetTile.widgetView.createTileBitmap();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OOM at createNewWidgetHub");
                }
            } else if (t instanceof WidgetTile) {
                WidgetTile widgetTile = (WidgetTile) t;
                widgetTile.widgetId = widgetId;
                widgetTile.widgetId = widgetId;
                widgetTile.widgetManager = widgetManager;
                widgetTile.widgetHost = widgetHost;
                widgetTile.widgetView = view;
                widgetTile.setLoaded();
                view.tile = widgetTile;
                try {
                    widgetTile.widgetView.createTileBitmap();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError at createNewWidgetTile");
                }
            }
        }
        return t;
    }

	/**
	 * Loops over the first count tiles, so count must not exceed tiles.size(). All tiles except
	 * the selected one surface. Once the Animator's animations finish, the selected tile is
	 * unselected and its shadow released. New positions are saved through LaunchDb one second
	 * later.
	 */
	public void endSelectionMode(int count) {

        Log.i(TAG, "endSelectionMode with count " + count);

        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t != selectedTile)
                t.surface(false);
        }

        Animator.mAnimator.setEndAnimationsListener(new Animator.IEndAnimationListener() {
            @Override
            public void animationsExecuted() {
                if (selectedTile != null) {
                    selectedTile.unselect(false);
                    selectedTile.releaseShadowBitmap();
                }
                selectedTile = null;
            }
        });

        // The delay gives the surfacing animations time to move tiles before their locations are
        // written.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                LaunchDb.getInstance(getContext()).updateTileLocations(
                        tiles);
            }
        }
                , 1000);
        this.invalidate();
    }

    /**
     * Order: the tile leaves the list, row compaction is queued for 300 ms later, then the tile's
     * database row is deleted and the tile disposed.
     */
    public void unpin(BaseTile tile) {

        tiles.remove(tile);
        this.cleanEmptyRows();

        this.scheduleInvalidate();
        LaunchDb.getInstance(getContext()).deleteTile(tile.getId());
        tile.dispose();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Consumes the one-shot request from focusHideStatusbar only when focus is regained, not
        // when it is lost.
        if (focusHideStatusbar && hasFocus) {
            this.toggleStatusbar(false);
            focusHideStatusbar = false;
        }
    }

    /**
     * true shows the status bar and false switches to fullscreen, keeping
     * ViewGlobals.statusBarVisible in step.
     */
    public void toggleStatusbar(boolean val) {

        Log.i(TAG, "toggling " + val);
        if (val) {
            ((Activity) getContext()).getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGlobals.statusBarVisible = true;
        } else {
            ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGlobals.statusBarVisible = false;
        }
    }

    /**
     * t must not be null. Every tile, the selected one included, gets a shadow bitmap; all others
     * dive before the drag session starts.
     */
    public void beginSelection(BaseTile t) {
        this.selectedTile = t;
        selectedTile.dragging = false;
        int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile xTile = tiles.get(i);
            xTile.createShadowBitmap();

            if (xTile != t)
                xTile.dive(false);
        }

        Log.i(TAG, "*** BEGIN DRAG SESSION " + t);
        t.startDraggingSession();

    }

    /**
     * Row 0 has nothing above it and always returns true. Otherwise the result is false when a
     * VerticalHub starts at (x, y-1), since its lower half covers this cell.
     */
    public boolean isLocationAboveNotVhub(int x, int y) {

        if (y == 0)
            return true;
        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t.xLoc == x && t.yLoc == (y - 1)) {
                if (t instanceof VerticalHub)
                    return false;
            }
        }
        return true;
    }

    /**
     * A cell is taken when a tile starts there or when a Hub starts at column 0 of that row,
     * because a hub spans both columns. While a VerticalHub is being dragged, the cell below must
     * be free too, ignoring the hub itself.
     */
    public boolean isLocationFree(int x, int y) {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t.xLoc == x && t.yLoc == y)
                return false;
            if (t.yLoc == y && t.xLoc == 0 && t instanceof Hub)
                return false;
        }

        if (this.selectedTile != null) {
            if (this.selectedTile instanceof VerticalHub) {
                for (int i = 0; i < count; i++) {
                    BaseTile t = tiles.get(i);
                    if (t == this.selectedTile)
                        continue;
                    if (t.xLoc == x && t.yLoc == y + 1)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the other tiles on the source's row, with a Hub counting as 2 and the selected tile
     * skipped. For a VerticalHub source it also counts tiles on the row below. The source counts
     * itself unless it is the selection. Example: an unselected tile alone on its row gives 1, so
     * the result is true; one neighbour makes 2 and false.
     */
    public boolean aloneOnRow(BaseTile source) {

        int itemcount = 0;

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);

            if (t != selectedTile) {

                if (t.yLoc == source.yLoc) {
                    if (t instanceof Hub)
                        itemcount += 2;
                    else
                        ++itemcount;

                }

                if (source instanceof VerticalHub) {

                    if (t.yLoc == source.yLoc + 1) {
                        ++itemcount;
                    }
                }
            }
        }
        return itemcount < 2;
    }

    /**
     * The friend is the first other tile in list order on the same row, whichever column it is in;
     * a VerticalHub also nods the first tile on the row below.
     */
    public void nodTileOnLeft(BaseTile source) {

        BaseTile locatedTile = findMyFriend(source);

        if (locatedTile != null)
            locatedTile.nodUp();

        if (source instanceof VerticalHub) {

            locatedTile = findMyFriendForVHub(source);

            if (locatedTile != null)
                locatedTile.nodUp();
        }
    }

    public void nodTileOnRight(BaseTile source) {
        // Same result as the left-hand version, because the friend search does not look at
        // columns.
        this.nodTileOnLeft(source);
    }

    public void nodUpMyFriend(BaseTile source) {

        BaseTile friend = findMyFriend(source);
        if (friend != null)
            friend.nodUp();
    }

    public void nodDownMyFriend(BaseTile source) {

        BaseTile friend = findMyFriend(source);
        if (friend != null)
            friend.nodDown();
    }

    public void resetMyFriend(BaseTile source) {

        BaseTile friend = findMyFriend(source);
        if (friend != null)
            friend.resetNodAnimation();
    }

    /**
     * Resets nod animations on every tile except source; a null source resets them all.
     */
    public void resetAllTileRotations(BaseTile source) {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t != source)
                t.resetNodAnimation();
        }
    }

    /**
     * Returns the first tile in list order that shares sourceTile's row, in either column, or null
     * when the row holds nothing else.
     */
    public BaseTile findMyFriend(BaseTile sourceTile) {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t != sourceTile) {
                if (t.yLoc == sourceTile.yLoc) {
                    return t;
                }
            }
        }

        return null;
    }

    public BaseTile findMyFriendForVHub(BaseTile source) {

        // Finds a tile on the row below the source tile.
        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t != source) {
                if (t.yLoc == source.yLoc + 1) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Builds a lookup by cell where multi-cell tiles fill every cell they cover. Only columns 0
     * and 1 get row arrays. Rows get three spare entries beyond the largest yLoc, so
     * findTilesAroundMe can read yLoc + 1 safely. Example: a largest yLoc of 4 gives 7 rows. Tiles
     * with negative coordinates are left out.
     */
    public BaseTile[][] calcGrid() {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            return calcLandscapeGrid();
        }

        int maxX = 2;
        int maxY = 0;

        Iterator<BaseTile> it = tiles.iterator();
        while (it.hasNext()) {
            BaseTile t = it.next();
            maxX = Math.max(maxX, t.xLoc);
            maxY = Math.max(maxY, t.yLoc);
        }

        maxY += 3;

        BaseTile[][] grid = new BaseTile[maxX + 1][];
        grid[0] = new BaseTile[maxY];
        grid[1] = new BaseTile[maxY];
        Log.i(TAG, "** allocated grid " + grid.length + "x" + grid[0].length);

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);

            if (t != null && t.xLoc >= 0 && t.yLoc >= 0) {
                grid[t.xLoc][t.yLoc] = t;
                // A two-wide tile starting in column 0 also occupies column 1 of its row.
                if (t.getReservedSpace() > 1 && t.xLoc < 1)
                    grid[t.xLoc + 1][t.yLoc] = t;

                // A two-tall tile also occupies the row below, unless that row is beyond the
                // array.
                if (t.getReservedSpaceVert() > 1 && t.yLoc < maxY - 1) {
                    grid[t.xLoc][t.yLoc + 1] = t;
                }
            }
        }
        return grid;
    }

    /**
     * Landscape mirror of calcGrid: the largest xLoc plus four columns, each with as many rows as
     * the largest yLoc and at least 2. Rows 0 and 1 only give 2 rows. Only tiles starting at
     * column 0 are widened to column 1.
     */
    private BaseTile[][] calcLandscapeGrid() {

        int maxX = 0;
        int maxY = 2;

        Iterator<BaseTile> it = tiles.iterator();
        while (it.hasNext()) {
            BaseTile t = it.next();
            maxX = Math.max(maxX, t.xLoc);
            maxY = Math.max(maxY, t.yLoc);
        }

        maxX += 3;

        BaseTile[][] grid = new BaseTile[maxX + 1][];
        for (int i = 0; i < maxX + 1; i++) {
            grid[i] = new BaseTile[maxY];
        }

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);

            if (t != null && t.xLoc >= 0 && t.yLoc >= 0) {
                grid[t.xLoc][t.yLoc] = t;
                if (t.getReservedSpace() > 1 && t.xLoc < 1)
                    grid[t.xLoc + 1][t.yLoc] = t;

                if (t.getReservedSpaceVert() > 1 && t.yLoc < maxY - 1)
                    grid[t.xLoc][t.yLoc + 1] = t;
            }
        }
        return grid;
    }

    /**
     * Returns the tiles beside the source, neither the source nor the selection. Wide sources get
     * an empty list. A one-row source gets whatever lies in both columns of its row. A two-row
     * source gets the opposite column on both of its rows.
     */
    public List<BaseTile> findTilesAroundMe(BaseTile source) {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            return findTilesAroundMeLandscape(source);
        }

        List<BaseTile> ret = new ArrayList<BaseTile>();
        BaseTile[][] grid = calcGrid();
        if (source.getReservedSpace() > 1)
            return ret;

        if (source.getReservedSpaceVert() == 1) {
            if (source.yLoc >= 0 && source.yLoc < grid[0].length) {
                BaseTile t = grid[0][source.yLoc];
                if (t != null && t != source && t != selectedTile)
                    ret.add(t);
            }

            if (source.yLoc >= 0 && source.yLoc < grid[1].length) {
                BaseTile t = grid[1][source.yLoc];
                if (t != null && t != source && t != selectedTile)
                    ret.add(t);
            }
        } else if (source.getReservedSpaceVert() == 2) {

            if (source.xLoc == 0) {
                BaseTile t = grid[1][source.yLoc];
                if (t != null && t != selectedTile)
                    ret.add(t);
                t = grid[1][source.yLoc + 1];
                if (t != null && t != selectedTile)
                    ret.add(t);
            } else if (source.xLoc == 1) {
                BaseTile t = grid[0][source.yLoc];
                if (t != null && t != selectedTile)
                    ret.add(t);
                t = grid[0][source.yLoc + 1];
                if (t != null && t != selectedTile)
                    ret.add(t);
            }
        }
        return ret;
    }

    /**
     * Landscape mirror: tall sources get an empty list, one-column sources get both rows of their
     * column, and two-column sources get the other row across both columns. calcGrid already
     * dispatches to the landscape grid here.
     */
    private List<BaseTile> findTilesAroundMeLandscape(BaseTile source) {

        List<BaseTile> ret = new ArrayList<BaseTile>();
        BaseTile[][] grid = calcGrid();
        if (source.getReservedSpaceVert() > 1)
            return ret;

        Log.i(TAG, "landscape tiles around " + source.titleText + " " + source.getReservedSpace() + " " + source.getReservedSpaceVert());

        if (source.getReservedSpace() == 1) {
            if (source.xLoc >= 0 && source.xLoc < grid.length) {
                BaseTile t = grid[source.xLoc][0];
                Log.i(TAG, "Located " + t + " from " + source.xLoc + ",0");
                if (t != null && t != source && t != selectedTile)
                    ret.add(t);
            }

            if (source.xLoc >= 0 && source.xLoc < grid.length) {
                BaseTile t = grid[source.xLoc][1];
                Log.i(TAG, "Located " + t + " from " + source.xLoc + ",1");
                if (t != null && t != source && t != selectedTile)
                    ret.add(t);
            }
        } else if (source.getReservedSpace() == 2) {

            if (source.yLoc == 0) {
                BaseTile t = grid[source.xLoc][1];
                if (t != null && t != selectedTile)
                    ret.add(t);
                t = grid[source.xLoc + 1][1];
                if (t != null && t != selectedTile)
                    ret.add(t);
            } else if (source.yLoc == 1) {
                BaseTile t = grid[source.xLoc][0];
                if (t != null && t != selectedTile)
                    ret.add(t);
                t = grid[source.xLoc + 1][0];
                if (t != null && t != selectedTile)
                    ret.add(t);
            }
        }
        return ret;
    }

    /**
     * Runs 300 ms later. It finds the first empty row up to the last used one and pulls everything
     * below it up by one row, or by two when the next row is also empty and not among the last two
     * rows. Example: rows 2 and 3 empty with maxY 5 moves rows 3 and up by -2. Only one gap is
     * closed per call.
     */
    public void cleanEmptyRows() {

        postDelayed(new Runnable() {

            @Override
            public void run() {

                int maxY = calcMaxYlocOfTiles();

                // A negative result means there are no tiles, so there is nothing to compact.
                if (maxY < 0)
                    return;
                else {
                    for (int y = 0; y <= maxY; y++) {
                        int count = itemsOnRow(y);
                        if (count == 0) {
                            if (y < maxY - 1) {
                                int cnt2 = itemsOnRow(y + 1);
                                if (cnt2 == 0) {
                                    shiftRowsUp(y, -2);
                                } else {
                                    shiftRowsUp(y, -1);
                                }
                            } else {
                                shiftRowsUp(y, -1);
                            }
                            return;
                        }
                    }
                }
            }
        }
        , 300);

    }

    /**
     * Moves every tile whose row is below row by dif rows; move takes a relative offset, so a
     * negative dif moves up.
     */
    private void shiftRowsUp(int row, int dif) {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            shiftRowsLeft(row, dif);
            return;
        }

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t.yLoc > row) {
                t.move(0, dif);
            }
        }
    }

    private void shiftRowsLeft(int row, int dif) {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t.xLoc > row) {
                t.move(dif, 0);
            }
        }
    }

    /**
     * Last row in use: a VerticalHub counts through its lower row. The result is -1 with no tiles.
     * In landscape the last column is returned instead, with a Hub counting through its right-hand
     * column.
     */
    public int calcMaxYlocOfTiles() {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
            return calcMaxXlocOfTiles();

        final int count = tiles.size();
        int maxY = -1;
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t instanceof VerticalHub) {
                if (t.yLoc + 1 > maxY)
                    maxY = t.yLoc + 1;
            } else {
                if (t.yLoc > maxY)
                    maxY = t.yLoc;
            }
        }
        return maxY;
    }

    private int calcMaxXlocOfTiles() {

        final int count = tiles.size();
        int maxX = -1;
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t instanceof Hub) {
                if (t.xLoc + 1 > maxX)
                    maxX = t.xLoc + 1;
            } else {
                if (t.xLoc > maxX)
                    maxX = t.xLoc;
            }
        }
        return maxX;
    }

    /**
     * Counts tile origins on the row. An empty row still counts as occupied by the VerticalHubs
     * that start on the row above, since their lower halves cover it; row 0 has no such check.
     */
    public int itemsOnRow(int row) {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            return itemsOnRowLandscape(row);
        }

        int nbr = 0;
        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t.yLoc == row) {
                ++nbr;
            }
        }

        if (nbr == 0 && row > 0) {
            return verticalHubsOnRow(row - 1);
        }
        return nbr;
    }

    /**
     * Landscape form: columns stand in for rows and Hubs for vertical hubs.
     */
    private int itemsOnRowLandscape(int row) {

        int nbr = 0;
        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t.xLoc == row) {
                ++nbr;
            }
        }

        if (nbr == 0 && row > 0) {
            return hubsOnRow(row - 1);
        }
        return nbr;
    }

    private int verticalHubsOnRow(int r) {
        int i = 0;
        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t.yLoc == r && t instanceof VerticalHub)
                ++i;
        }
        return i;
    }

    private int hubsOnRow(int r) {
        int i = 0;
        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t.xLoc == r && t instanceof Hub)
                ++i;
        }
        return i;
    }

    /**
     * Moves every tile below startRow down by rowsRequired, leaving the dragged tile where it is.
     */
    public void insertEmptyRow(int startRow, int rowsRequired) {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            insertEmptyRowLandscape(startRow, rowsRequired);
            return;
        }

        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t == this.selectedTile) {
                continue;
            }
            if (t.yLoc > startRow)
                t.move(0, rowsRequired);
        }
    }

    private void insertEmptyRowLandscape(int startRow, int rowsRequired) {

        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t == this.selectedTile)
                continue;
            if (t.xLoc > startRow)
                t.move(rowsRequired, 0);
        }
    }

    /**
     * Opens a gap below startRow of two rows when any neighbouring tile is a VerticalHub, since it
     * needs two rows, and of one row otherwise. The selected tile stays put.
     */
    public void insertEmptyRow(int startRow, List<BaseTile> tilesAround) {

        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
            insertEmptyRowLandscape(startRow, tilesAround);
            return;
        }

        int dx = 1;

        for (BaseTile t : tilesAround) {
            if (t instanceof VerticalHub) {
                dx = 2;
                break;
            }
        }

        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t == this.selectedTile)
                continue;

            if (t.yLoc > startRow) {
                Log.i(TAG, "inserting empty row to " + t.titleText);
                t.move(0, dx);
            }
        }

    }

    /**
     * Landscape form: a Hub among the neighbours makes the gap two columns wide.
     */
    public void insertEmptyRowLandscape(int startRow, List<BaseTile> tilesAround) {

        int dx = 1;

        for (BaseTile t : tilesAround) {
            if (t instanceof Hub) {
                dx = 2;
                break;
            }
        }

        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t == this.selectedTile)
                continue;

            if (t.xLoc > startRow) {
                Log.i(TAG, "inserting landscape empty row to " + t.titleText);
                t.move(dx, 0);
            }
        }
    }

    /**
     * Matches only the cell where a tile starts, not cells that a larger tile covers, and returns
     * the first match in list order.
     */
    public BaseTile findTileAt(int xLoc, int yLoc) {
        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t.xLoc == xLoc && t.yLoc == yLoc) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same as findTileAt but never returns omit, which lets a dragged tile look past itself.
     */
    public BaseTile findTileAtEx(int xLoc, int yLoc, BaseTile omit) {
        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t.xLoc == xLoc && t.yLoc == yLoc && omit != t) {
                return t;
            }
        }
        return null;
    }

    /**
     * A folder tile is refreshed before its icon is rebuilt, so the new icon reflects the folder's
     * current contents.
     */
    private void doIconRebuild() {
        final int count = tiles.size();
        for (int n = 0; n < count; n++) {
            BaseTile t = tiles.get(n);
            if (t instanceof FolderTile) {
                ((FolderTile) t).folderChanged();
            }
            t.rebuildIcon();
        }
    }

    /**
     * Three sources are handled. An asset URI is read straight from the APK. Any other URI is
     * first served from the private cache file tile_<id>.png. When that cache or the source file
     * is missing, the image is decoded again from a file path or from a MediaStore lookup, scaled
     * down, written back to the cache and returned. Failures return null.
     */
    public static Bitmap loadFromUri(Context c, Uri input, int mTileId) {
        Log.i("gllauncher", "loadFromUri() " + input);

        if (input == null)
            return null;
        else if (input.toString().startsWith("file:///android_asset/")) {

            InputStream ims = null;
            try {
                String assetPath = input.toString();
                assetPath = assetPath.substring(22);
                ims = ME.getResources().getAssets().open(assetPath);
                return BitmapFactory.decodeStream(ims);
            } catch (Exception ex) {
                Log.e("gllauncher", "failed to open ", ex);
            } finally {
                if (ims != null) {
                    try {
                        ims.close();
                    } catch (Exception ex2) {

                    }
                }
            }
        } else {

            BufferedInputStream fis = null;
            try {
                Log.i("gllauncher", "loadFromUri, attempting cache tile_" + mTileId + ".png");
                fis = new BufferedInputStream(c.openFileInput("tile_" + mTileId + ".png"));

                // the cached copy is used only while its original file is there
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // If the source path is not an existing file, this throws FileNotFoundException,
                // which the same catch as a missing cache handles. A URI whose path is not a file
                // therefore always goes through the rebuild branch.
                BitmapFactory.decodeStream(new FileInputStream(input.getPath()), null, opts);

                return BitmapFactory.decodeStream(fis);
            } catch (FileNotFoundException ex2) {

                if (input.toString().startsWith("file:///")) {
                    InputStream is = null;

                    BufferedOutputStream fos = null;
                    try {
                        is = new BufferedInputStream(new FileInputStream(input.getPath()));

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(new FileInputStream(input.getPath()), null, opts);
                        int sampleSize = 1;

                        // The largest useful size is two tiles plus a margin, the widest a tile
                        // image can be shown.
                        float maxSize = BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN;

                        if ((float) opts.outHeight > maxSize || (float) opts.outWidth > maxSize) {

                            // Rounds log2(largestSide / maxSize) and raises 2 to it. With maxSize
                            // 426, a 1704 px image gives log2 4 = 2 and a sample size of 4. A 700
                            // px image gives 0.72, rounded to 1, so 2; a 600 px image gives 0.49,
                            // so 1.
                            sampleSize = Double.valueOf(Math.pow(2, (int) Math.round(
                                            Math.log((double) maxSize / (double) Math.max(opts.outHeight, opts.outWidth))
                                                    / Math.log(.5))))
                                    .intValue();
                        }

                        BitmapFactory.Options opts2 = new BitmapFactory.Options();
                        opts2.inSampleSize = sampleSize;
                        Log.i("gllauncher", "LOADBITMAP: using sample size " + opts2.inSampleSize);

                        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts2);

                        is.close();
                        is = null;
                        try {
                            // The old cache file is deleted before the new one is written, so a
                            // failed write leaves no stale image behind. PNG is lossless and
                            // ignores the quality value.
                            c.deleteFile("tile_" + mTileId + ".png");
                            fos = new BufferedOutputStream(c.openFileOutput("tile_" + mTileId + ".png", 0));
                            if (fos != null) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }
                        } catch (FileNotFoundException ex3) {

                        } finally {

                            if (fos != null)
                                try {
                                    fos.close();
                                    fos = null;
                                } catch (Exception ex) {

                                }
                        }

                        // The decoded bitmap is returned even when the cache file could not be
                        // opened for writing.
                        return bitmap;
                    } catch (Exception ex) {
                        Log.i("gllauncher", "Can't open bitmap", ex);
                        return null;
                    } finally {

                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception ex) {

                            }
                        }
                    }

                } else {
                    // Any URI other than a file URI is resolved through the content resolver to a
                    // file path in the MediaStore DATA column. No cursor or no first row returns
                    // null.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = ME.getContext().getContentResolver()
                            .query(input,
                                    filePathColumn, null, null, null);
                    if (cursor == null)
                        return null;

                    // Move to first row
                    if (!cursor.moveToFirst())
                        return null;

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgDecodableString, opts);
                    int sampleSize = 1;

                    float maxSize = BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN;

                    if ((float) opts.outHeight > maxSize || (float) opts.outWidth > maxSize) {

                        sampleSize = Double.valueOf(Math.pow(2, (int) Math.round(
                                        Math.log((double) maxSize / (double) Math.max(opts.outHeight, opts.outWidth))
                                                / Math.log(.5))))
                                .intValue();
                    }

                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = sampleSize;
                    Log.i("gllauncher", "LOADBITMAP(2): using sample size " + opts2.inSampleSize);

                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(imgDecodableString, opts2);

                    // A path that cannot be decoded yields the application's empty bitmap instead
                    // of null, so the application context must implement IEmptyBitmapProvider.
                    if (yourSelectedImage == null)
                        return ((IEmptyBitmapProvider)c.getApplicationContext()).getEmptyBitmap();

                    FileOutputStream fos = null;
                    try {
                        c.deleteFile("tile_" + mTileId + ".png");
                        fos = c.openFileOutput("tile_" + mTileId + ".png", 0);
                        if (fos != null) {
                            yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        Log.i("gllauncher", "(mediastore) cached tile_" + mTileId + ".png");
                    } catch (FileNotFoundException ex) {

                    } finally {

                        if (fos != null)
                            try {
                                fos.close();
                                fos = null;
                            } catch (Exception ex) {

                            }
                    }
                    return yourSelectedImage;
                }
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (Exception ex) {

                    }
            }
        }
        return null;
    }

    /**
     * Same decoding and downscaling as loadFromUri, but never reads or writes the tile cache file.
     * Failures return null.
     */
    public static Bitmap loadFromUriWithoutCaching(Context c, Uri input) {

        if (input == null)
            return null;
        else if (input.toString().startsWith("file:///android_asset/")) {

            InputStream ims = null;
            try {
                String assetPath = input.toString();
                assetPath = assetPath.substring(22);
                ims = ME.getResources().getAssets().open(assetPath);
                return BitmapFactory.decodeStream(ims);
            } catch (Exception ex) {
                Log.e("gllauncher", "failed to open ", ex);
            } finally {
                if (ims != null) {
                    try {
                        ims.close();
                    } catch (Exception ex2) {

                    }
                }
            }
        } else {

            if (input.toString().startsWith("file:///")) {
                InputStream is = null;

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so
                    // the sample size can be chosen before the real decode.
                    BitmapFactory.decodeStream(new FileInputStream(input.getPath()), null, opts);
                    int sampleSize = 1;

                    float maxSize = BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN;

                    if ((float) opts.outHeight > maxSize || (float) opts.outWidth > maxSize) {

                        sampleSize = Double.valueOf(Math.pow(2, (int) Math.round(
                                        Math.log((double) maxSize / (double) Math.max(opts.outHeight, opts.outWidth))
                                                / Math.log(.5))))
                                .intValue();
                    }

                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = sampleSize;
                    is = new BufferedInputStream(new FileInputStream(input.getPath()));
                    return BitmapFactory.decodeStream(is, null, opts2);
                } catch (Exception ex) {
                    Log.i("gllauncher", "Can't open bitmap", ex);
                    return null;
                } finally {

                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {

                        }
                    }
                }

            } else {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = ME.getContext().getContentResolver()
                        .query(input,
                                filePathColumn, null, null, null);
                if (cursor == null)
                    return null;

                // Move to first row
                if (!cursor.moveToFirst())
                    return null;

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgDecodableString, opts);
                int sampleSize = 1;

                float maxSize = BaseTile.TILE_WIDTH * 2 + BaseTile.MARGIN;

                if ((float) opts.outHeight > maxSize || (float) opts.outWidth > maxSize) {

                    sampleSize = Double.valueOf(Math.pow(2, (int) Math.round(
                                    Math.log((double) maxSize / (double) Math.max(opts.outHeight, opts.outWidth))
                                            / Math.log(.5))))
                            .intValue();
                }

                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                opts2.inSampleSize = sampleSize;

                Bitmap yourSelectedImage = BitmapFactory.decodeFile(imgDecodableString, opts2);

                return yourSelectedImage;
            }

        }
        return null;
    }

    /**
     * Loads a tile icon from the disk cache; if it is not cached, takes it
     * from the icon cache and writes it to the disk cache.
     */
    public static Bitmap loadIconFromDiskCache(ComponentName componentName, ResolveInfo resolveInfo, Context c,
            int mTileId) {

        // The cache file name has the same tile_<id>.png form that loadFromUri uses, so a tile id
        // maps to one cache file whichever loader filled it. On a cache miss the icon comes from
        // the application's icon cache and is written to disk; no icon means null is returned and
        // nothing is written.
        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(c.openFileInput("tile_" + mTileId + ".png"));
            return BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException ex) {

            Bitmap b = ((IIconCacheProvider)application).getIconCache().getIcon(componentName, resolveInfo);
            if (b == null) {
                Log.w(TAG,
                        "getIcon() found no icon for tile " + mTileId + " " + (componentName == null
                                ? ""
                                : componentName) + " " + (resolveInfo == null ? "" : resolveInfo));
                return null;
            }
            BufferedOutputStream fos = null;
            try {
                c.deleteFile("tile_" + mTileId + ".png");
                fos = new BufferedOutputStream(c.openFileOutput("tile_" + mTileId + ".png", 0));
                if (fos != null) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch (FileNotFoundException ex2) {

            } finally {

                if (fos != null)
                    try {
                        fos.close();
                        fos = null;
                    } catch (Exception ex3) {

                    }
            }
            return b;
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception ex) {

                }
        }
    }

    /**
     * Returns a sorted copy and leaves the shared list untouched. Tiles are ordered row by row,
     * and by column within a row.
     */
    private List<BaseTile> getTilesInSortedOrder() {

        // sort the list
        ArrayList<BaseTile> sorted = new ArrayList<BaseTile>(tiles);
        Collections.sort(sorted, new Comparator<BaseTile>() {
            @Override
            public int compare(BaseTile o1, BaseTile o2) {

                if (o1.yLoc == o2.yLoc) {
                    return o1.xLoc - o2.xLoc;
                } else
                    return o1.yLoc - o2.yLoc;
            }
        });
        return sorted;
    }

    /**
     * Shows every tile and brings the arrow back.
     */
    public void makeTilesVisible() {
        for (BaseTile t : tiles) {
            t.makeVisible();
        }
        this.hideArrow = false;
    }

    public void restoreAll(boolean internalMovement) {
        restoreAll(internalMovement, null);
    }

    /**
     * Animates the tiles back after a launch or a return home. Dive animations are dropped, the
     * selection is cleared, and tiles that were visible are hidden and flown or faded in, bottom
     * first; the rest are restored at once. A lock passed in is notified either immediately when
     * there is nothing to animate or after the last tile is due.
     */
    public void restoreAll(boolean internalMovement, final Object lock) {

        // remove all possible dive animations
        Animator.removeAnimations(AnimationTask.TAGS.DIVE);

        this.selectedTile = null;

        List<BaseTile> visibleTiles = new ArrayList<BaseTile>();

        float lowestY = 0;
        int topmostY = 1000;

        for (BaseTile tile : tiles) {

            // Contact tiles are reseeded before they reappear.
            if (tile instanceof ContactTile) {
                ((ContactTile) tile).seed();
            }

            tile.resetZ();
            tile.resetFlip();

            if (tile.isVisible()) {
                tile.hide();
                visibleTiles.add(tile);

                // lowestY is the largest on-screen Y of the tiles to animate; each tile's distance
                // from it sets its start time below.
                lowestY = Math.max(lowestY, tile.lastCalculatedPosition.y);
                topmostY = Math.min(topmostY, tile.yLoc);

            } else
                tile.restore(false, 0, true);
        }

        if (visibleTiles.size() == 0) {
            this.hideArrow = false;
            if (lock != null) {
                synchronized (lock) {
                    lock.notify();
                }
            }
            return;
        }

        Animator.wallClock = System.currentTimeMillis();

        int maxStartTime = 0;

        for (BaseTile t : visibleTiles) {

            // Tiles nearer the bottom get a smaller relativeY and so start earlier.
            float relativeY = lowestY - t.lastCalculatedPosition.y;
            t.createShadowBitmap();

            if (currentAnimationMode == AnimationState.ANIM_FLY &&
                    !internalMovement) {
                // Example with delay 300, relativeY 200 and x 13: the factor is 0.3428 + 0.0061 +
                // r x 0.0714, r being 0 or -1, which gives 0.349 or 0.278. startTime is then 400 x
                // factor + 100, so about 239 or 211 ms.
                int startTime = (int) ((currentFlyAnimDelay + 100) *
                        getBeginTimeFactor(t.lastCalculatedPosition.x, relativeY, true)) + 100;
                maxStartTime = Math.max(startTime, maxStartTime);

                if (t.xLoc == 0) {
                }

                t.newFlyIn(startTime, 4.0f);

            } else if (currentAnimationMode == AnimationState.ANIM_FADE &&
                    !internalMovement) {
                int startTime = (int) ((currentFlyAnimDelay + 100) *
                        getBeginTimeFactor(t.lastCalculatedPosition.x, relativeY, true)) + 100;
                maxStartTime = Math.max(startTime, maxStartTime);
                t.newFadeIn(startTime);
            } else {
                // With animations off, or for movement inside the app, tiles are restored at once
                // and nothing delays the cleanup below.
                t.restore(false, 0, true);
                maxStartTime = 0;
            }
        }

        Log.i(TAG,
                "restoreAll loop done.. arrow=" + this.hideArrow + " internal=" + internalMovement + " maxTime=" + maxStartTime + " sel=" + this.selectedTile);

        // Runs after the longest start time plus one fly delay and 100 ms, when every tile should
        // have landed. It shows the arrow, releases the waiting lock and restores the widget
        // views.
        this.postDelayed(new Runnable() {

            @Override
            public void run() {
                TestView.this.hideArrow = false;
                if (lock != null) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                for (BaseTile t : tiles) {
                    if (t instanceof WidgetHub) {
                        ((WidgetHub) t).restoreWidgetView();
                    } else if (t instanceof WidgetTile) {
                        ((WidgetTile) t).restoreWidgetView();
                    }
                }

                Log.i(TAG, "done... hide = " + TestView.this.hideArrow + " sel=" + TestView.this.selectedTile);
            }
        }
                , currentFlyAnimDelay + maxStartTime + 100);

        this.postInvalidate();
    }

    /**
     * Loads new settings into the view.
     */
    public void reloadSettings(Settings1 settings, Settings2 settings2) {

        boolean oldMargin = this.useWP7Marginal;

        processSettings(this.getContext(), settings, settings2);

        // reload and re-build all icons
        TestView.forceIconRebuild();

        // scroll as needed
        if (this.useWP7Marginal != oldMargin) {
            if (this.useWP7Marginal)
                this.yScrollOffset = -56 * ViewGlobals.DENSITY / 1.5f;
            else {
                this.yScrollOffset = 0;
            }
            this.scheduleInvalidate();
        }
    }

    /**
     * Plays the launch exit animation on every visible tile without starting anything. After two
     * fly delays it resets each tile's rotation and alpha so they reappear.
     */
    public void testLaunch() {

        this.hideArrow = true;

        List<BaseTile> visibleTiles = new ArrayList<BaseTile>();

        float lowestY = 0;
        int topmostY = 1000;

        for (BaseTile tile : tiles) {
            if (tile.isVisible()) {
                visibleTiles.add(tile);

                lowestY = Math.max(lowestY, tile.lastCalculatedPosition.y);
                topmostY = Math.min(topmostY, tile.yLoc);
            }
        }

        if (visibleTiles.size() == 0) {
            return;
        }

        Animator.wallClock = System.currentTimeMillis();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        if (currentAnimationMode != null && currentAnimationMode ==
                AnimationState.ANIM_FLY) {
            for (final BaseTile t : visibleTiles) {
                // With orderProperly false the x term is negative: right-hand tiles start slightly
                // earlier and lower tiles later.
                int startTime = (int) ((currentFlyAnimDelay) *
                        getBeginTimeFactor(t.lastCalculatedPosition.x, t.lastCalculatedPosition.y, false));

                t.newFlyOut(startTime);
            }
        } else if (currentAnimationMode != null && currentAnimationMode ==
                AnimationState.ANIM_FADE) {

            for (BaseTile t : visibleTiles) {
                int startTime = (int) ((FADE_ANIM_DELAY) *
                        getBeginTimeFactor(t.lastCalculatedPosition.x, t.lastCalculatedPosition.y, false));

                t.newFadeOut(startTime);
            }

        }

        this.scheduleInvalidate();
        this.postDelayed(new Runnable() {

            @Override
            public void run() {
                for (BaseTile tile : getTiles()) {
                    tile.masterRotY = 0;
                    tile.setBaseAlpha(255);
                    scheduleInvalidate();
                }
            }
        }, currentFlyAnimDelay * 2);

    }

    /**
     * Launch the activity of the specified tile.
     */
    public void launch(final BaseTile tile) {

        if (tile instanceof FolderTile) {
            tile.launchActivity();
            return;
        } else if (tile instanceof WidgetHub || tile instanceof WidgetTile) {
            return;
        } else if (tile instanceof WelcomeTile) {
            tile.launchActivity();
            return;
        }

        this.hideArrow = true;

        List<BaseTile> visibleTiles = new ArrayList<BaseTile>();

        float lowestY = 0;
        int topmostY = 1000;

        // In portrait, lowestY and topmostY use Y positions; in landscape they use X positions,
        // and no shadow bitmaps are created.
        if (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
            for (BaseTile t : tiles) {
                if (t.isVisible()) {
                    t.createShadowBitmap();
                    visibleTiles.add(t);

                    lowestY = Math.max(lowestY, t.lastCalculatedPosition.y);
                    topmostY = Math.min(topmostY, t.yLoc);
                }
            }
        } else {
            for (BaseTile t : tiles) {
                if (t.isVisible()) {
                    visibleTiles.add(t);

                    lowestY = Math.max(lowestY, t.lastCalculatedPosition.x);
                    topmostY = Math.min(topmostY, t.xLoc);

                }
            }
        }

        if (visibleTiles.size() == 0) {
            return;
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        if (currentAnimationMode != null && currentAnimationMode ==
                AnimationState.ANIM_FLY) {
            for (BaseTile t : visibleTiles) {
                int startTime;

                if (t == tile) {
                    // The tapped tile is timed as if it sat at 1.4 times the lowest Y, so it
                    // leaves last. Example: lowestY 800, x 13, delay 300 gives a factor of about
                    // 1.914 or 1.842, a start near 574 ms, and the launch at about 874 ms.
                    startTime = (int) ((currentFlyAnimDelay) *
                            getBeginTimeFactor(t.lastCalculatedPosition.x, lowestY * 1.4f, false));
                    final BaseTile tl = tile;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                            tl.launchActivity();
                        }
                    }, currentFlyAnimDelay + startTime);

                } else {
                    startTime = (int) ((currentFlyAnimDelay) *
                            getBeginTimeFactor(t.lastCalculatedPosition.x, t.lastCalculatedPosition.y, false));
                }
                t.newFlyOut(startTime);
            }
        } else if (currentAnimationMode != null && currentAnimationMode ==
                AnimationState.ANIM_FADE) {
            for (final BaseTile t : visibleTiles) {
                int startTime;

                if (t == tile) {
                    // Fade mode uses a factor of 1.6 with the fixed fade delay instead.
                    startTime = (int) (FADE_ANIM_DELAY *
                            getBeginTimeFactor(t.lastCalculatedPosition.x, lowestY * 1.6f, false));

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                            tile.launchActivity();
                        }
                    }, startTime + FADE_ANIM_DELAY);
                } else {
                    startTime = (int) (FADE_ANIM_DELAY *
                            getBeginTimeFactor(t.lastCalculatedPosition.x, t.lastCalculatedPosition.y, false));
                }
                t.newFadeOut(startTime);
            }
        } else {
            // With animations off, the tile launches at once and its shadow bitmap is released
            // first.
            tile.releaseShadowBitmap();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            tile.launchActivity();
        }
    }

    private Random random = new Random();

    /**
     * Returns the start-time multiplier: y x 0.001714 plus or minus x x 0.00047143, plus r x
     * 0.0714. Because nextInt(2) yields 0 or 1, r is 0 or -1, so some tiles start slightly earlier
     * than their position alone would give. Near the top the result can be negative, for instance
     * about -0.07 at y 0 with r -1.
     */
    private float getBeginTimeFactor(float x, float y, boolean orderProperly) {

        final float xFactor = 0.00047143f;
        final float yFactor = 0.001714f;
        final float randomFactor = 0.0714f;

        float f = orderProperly ? xFactor : -1 * xFactor;
        float r = random.nextInt(2) - 1;
        float ret = y * yFactor + x * f + r * randomFactor;

        return ret;
    }

    /**
     * Adds to the shared list and asks for a repaint; the tile's position is taken as it is.
     */
    public void addTile(BaseTile xTile) {
        tiles.add(xTile);
        this.scheduleInvalidate();
    }

    /**
     * Last applied tile rotation in degrees: 0, 90, 180 or 270.
     */
    private int currentRotation = 0;

    /**
     * Snaps a sensor angle to the nearest quarter turn: above 315 or up to 45 gives 0, up to 135
     * gives 90, up to 225 gives 180, anything else 270. Example: 100 gives 90, 300 gives 270.
     * Tiles are updated only when the snapped value changes.
     */
    public void changeOrientation(int rotation) {

        if (!mLockOrientation) {
            this.currentRotation = 0;
            return;
        }

        if (!followOrientation)
            rotation = 0;

        if (rotation > 315 || rotation <= 45)
            rotation = 0;
        else if (rotation > 45 && rotation <= 135)
            rotation = 90;

        else if (rotation > 135 && rotation <= 225)
            rotation = 180;

        else
            rotation = 270;

        if (this.currentRotation != rotation) {

            this.currentRotation = rotation;

            List<BaseTile> sorted = getTilesInSortedOrder();

            // The update starts at the first visible tile in row order; before layout, when
            // screenSize is null, it starts at the first tile.
            int firstVisibleIndex = -1;
            if (this.screenSize != null) {
                for (int i = 0; i < sorted.size(); i++) {
                    BaseTile t = sorted.get(i);
                    if (t.isVisible()) {
                        firstVisibleIndex = i;
                        break;
                    }
                }
            } else if (sorted.size() > 0)
                firstVisibleIndex = 0;

            Animator.wallClock = System.currentTimeMillis();

            if (firstVisibleIndex < 0)
                return;
            BaseTile t;

            int idx = firstVisibleIndex;

            int firstRow = -1;
            boolean animFlag = true;

            // Visits every tile once, wrapping around to the start of the list. Only tiles within
            // five rows of the first visible row, and before the wrap, rotate with animation; the
            // rest switch at once. Example: a first visible row of 3 animates rows 3 to 8.
            do {

                t = sorted.get(idx);
                if (firstRow == -1)
                    firstRow = t.yLoc;

                if (t.yLoc > (firstRow + 5))
                    animFlag = false;

                t.setOrientation(rotation, animFlag);
                ++idx;
                if (idx >= sorted.size()) {
                    idx = 0;
                    animFlag = false;
                }
            } while (idx != firstVisibleIndex);

            this.scheduleInvalidate();
        }

    }

    /**
     * Returns degrees, not a Configuration orientation constant.
     */
    public int getCurrentOrientation() {
        return currentRotation;
    }

    public void resetTileOrientations() {
        this.currentRotation = 0;
        for (BaseTile t : tiles)
            t.setOrientation(0, false);
    }

    /**
     * ScrollWrapper reads this on every call, so it takes effect with the next scroll step.
     */
    public void setOverscroller(final boolean overscroll) {
        this.useOverscroll = overscroll;
    }

    /**
     * Every PhoneTile receives the same count.
     */
    public void setMissedCallCount(int count) {

        Log.i(TAG, "setCount " + count);
        int tileCount = tiles.size();
        for (int i = 0; i < tileCount; i++) {
            BaseTile t = tiles.get(i);
            if (t instanceof PhoneTile) {
                ((PhoneTile) t).setCallCount(count);
            }
        }
        this.scheduleInvalidate();
    }

    /**
     * Every SMSTile receives the same count.
     */
    public void setMissedSMSCount(int count) {
        Log.i(TAG, "setSmsCount " + count);
        int tileCount = tiles.size();
        for (int i = 0; i < tileCount; i++) {
            BaseTile t = tiles.get(i);
            if (t instanceof SMSTile) {
                Log.i(TAG, "setting count to tile " + t);
                ((SMSTile) t).setSMSCount(count);
            }
        }
        this.scheduleInvalidate();
    }

    public boolean isScrollFinished() {
        return this.scroller.isFinished();
    }

    /**
     * Hides every tile and brings them back through restoreAll. The full fly-in runs only when
     * animateHomeKey is on and the switcher is on its first screen or absent; otherwise tiles just
     * reappear.
     */
    public void userPresent() {

        for (BaseTile b : tiles) {
            b.hide();
        }
        boolean internalMovement;

        if (ViewGlobals.animateHomeKey) {

            internalMovement = false;

        } else {
            internalMovement = true;
        }

        // when not on the first screen, always do internal movement
        if (this.viewSwitcher != null && this.viewSwitcher.getCurrentScreen() > 0) {
            internalMovement = true;
        }

        Log.i(TAG, "userPresent(" + internalMovement + ")");

        this.restoreAll(internalMovement);
    }

    /**
     * Ignored while tile animations run. A scroll already in progress stops where it is, and the
     * new distance is clamped so the offset stays between the top limit and maxYc. dx is ignored.
     * Example: TILE_WIDTH 200, MARGIN 13, height 800 and maxY 6 give magic 39 and maxYc 852 - 148
     * = 704.
     */
    public void doScrollBy(int dx, int dy) {

        if (Animator.mAnimator.isAnimationRunning()) {
            return;
        }

        if (!this.scroller.isFinished()) {
            this.scroller.abortAnimation();
            this.yScrollOffset = this.scroller.getCurrY();
        }

        float maxYc = 0.0f;

        int maxY = calcMaxYlocOfTiles();
        // With three rows or fewer maxYc stays 0, so the only range left is between the marginal
        // top and 0.
        if (maxY > 2) {
            int i = BaseTile.TILE_WIDTH * 4;
            float magic = BaseTile.MARGIN * 3 + i - (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT ? getHeight() : getWidth());
            maxYc = ((maxY - 2) * (BaseTile.TILE_WIDTH + BaseTile.MARGIN)) - (BaseTile.TILE_WIDTH - BaseTile.MARGIN - magic);

            if (this.useWP7Marginal)
                maxYc += 56 * ViewGlobals.DENSITY / 1.5f;
        }


        float tmpVal = 0;
        if (this.useWP7Marginal)
            tmpVal = -56 * ViewGlobals.DENSITY / 1.5f;

        if (maxYc >= 0) {
            if ((this.yScrollOffset + dy) < tmpVal)
                dy = (int) (tmpVal - this.yScrollOffset);
            else if ((this.yScrollOffset + dy) > maxYc)
                dy = (int) (maxYc - this.yScrollOffset);
        } else {
            // A negative maxYc blocks scrolling altogether.
            dy = 0;
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        this.restoredPriority = false;
        this.scroller.startScroll(0, (int) this.yScrollOffset, 0,
                dy);
        this.invalidate();
    }

    /**
     * Skips clamping and the animation check, and scrolls by dy over 100 ms; dx is ignored.
     */
    public void doForcedScroll(int dx, int dy) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        this.restoredPriority = false;
        this.scroller.startScrollForced(0, (int) this.yScrollOffset, 0,
                dy, 100);
        this.invalidate();
    }

    /**
     * Called when the user flings in y-dir.
     */
    public void doFling(int dx, int dy) {

        Log.i(TAG, "doFling " + dx + " " + dy + " " + this.scroller.isFinished() + " " + Animator.mAnimator.isAnimationRunning());
        Log.i(TAG, "Scroller implementation is " + this.scroller.getImplementation());

        if (Animator.mAnimator.isAnimationRunning()) {
            return;
        }

        float maxYc = 0.0f;

        int maxY = calcMaxYlocOfTiles();
        if (maxY > 2) {
            int i = BaseTile.TILE_WIDTH * 4;
            float magic = BaseTile.MARGIN * 3 + i - (CURRENT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT ? getHeight() : getWidth());
            maxYc = ((maxY - 2) * (BaseTile.TILE_WIDTH + BaseTile.MARGIN)) - (BaseTile.TILE_WIDTH - BaseTile.MARGIN - magic);

            if (this.useWP7Marginal)
                maxYc += 56 * ViewGlobals.DENSITY / 1.5f;
        }


        float tmpVal = 0;
        if (this.useWP7Marginal)
            tmpVal = -56 * ViewGlobals.DENSITY / 1.5f;

        if (this.useOverscroll) {
            this.scroller.fling(0, (int) this.yScrollOffset, 0,
                    -dy, 0, 0, (int) tmpVal,
                    (int) maxYc, 0, BaseTile.TILE_WIDTH / 2);
        } else {
            this.scroller.fling(0, (int) this.yScrollOffset, 0,
                    -dy, 0, 0, (int) tmpVal,
                    (int) maxYc);
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        this.restoredPriority = false;
        this.invalidate();
    }

    /**
     * Stops the scroller but leaves yScrollOffset at the last value draw read.
     */
    public void abortAnimations() {
        if (!this.scroller.isFinished()) {
            this.scroller.abortAnimation();
            Log.i(TAG, "aborted");
        }
    }

    /**
     * Returns the first tile in list order whose isInside accepts the point.
     */
    public BaseTile findTileAtEventLocation(float fx, float fy) {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {

            BaseTile t = tiles.get(i);

            if (t.isInside(fx, fy))
                return t;
        }
        return null;
    }

    /**
     * The tile under the drag point at the last check; doEndDraggingSession passes it to endDrag
     * as the drop target.
     */
    private BaseTile previousFoundTile = null;

    /**
     * Hit-tests the selected tile's drag point against every other tile, border included. When the
     * hovered tile changes or nothing is hovered, all nod animations reset before the new target
     * reacts. With no selection no tile qualifies, so everything is reset.
     */
    public void doDragOverTiles() {

        BaseTile foundTile = null;
        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t == this.selectedTile || this.selectedTile == null)
                continue;
            PointF pt = this.selectedTile.dragPoint();
            if (t.isInsideWithBorder(pt.x, pt.y)) {
                foundTile = t;
                break;
            }
        }

        if (foundTile != null) {
            if (this.previousFoundTile != null) {
                if (this.previousFoundTile != foundTile)
                    resetAllNodAnimations();
            }
            foundTile.dragOver(selectedTile, selectedTile.dragPoint());
            this.previousFoundTile = foundTile;
        } else {
            resetAllNodAnimations();
            this.previousFoundTile = null;
        }
    }

    public void resetAllNodAnimations() {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            t.resetNodAnimation();
        }
    }

    /**
     * Ends the drag only if a selected tile is being dragged and the finger is still inside it;
     * returns whether it ended.
     */
    public boolean doEndDraggingSession(float cursorX, float cursorY) {

        boolean ret = false;
        if (selectedTile != null &&
                selectedTile.dragging
                && selectedTile.isInside(cursorX, cursorY)) {

            Log.i(TAG, "Ending selection motion up");
            selectedTile.endDrag(cursorX, cursorY, this.previousFoundTile);
            ret = true;
        }
        return ret;
    }

    /**
     * selectedTile must not be null: the old selection dives while the new tile surfaces and
     * becomes the selected one.
     */
    public void doSwitchSelectedTile(BaseTile t) {

        Log.i(TAG, "switching tile to " + t);

        selectedTile.unselect(true);
        selectedTile.dive(true);

        t.surface(true);

        selectedTile = t;
        selectedTile.dragging = false;

        t.select();
    }

    /**
     * Scrolls back by 128 px at density 1.5, scaled, but only if that keeps the offset at or above
     * 0. Like startScroll, it is ignored while tile animations run.
     */
    public void scrollSunkenTilesDown() {

        int dy = (int) (128 * ViewGlobals.DENSITY / 1.5f);
        if (this.yScrollOffset - dy < 0) {
            return;
        }
        this.scroller.startScroll(0 , (int) this.yScrollOffset, 0, -dy);
    }

    /**
     * Scrolls forward by the same step unless that passes maxYc. Here maxYc counts one row more
     * than calcMaxYlocOfTiles returns and leaves out the marginal offset.
     */
    public void scrollSunkenTilesUp() {

        int dy = (int) (128 * ViewGlobals.DENSITY / 1.5f);

        int maxY = calcMaxYlocOfTiles();
        maxY += 1;
        float maxYc = 0.0f;

        if (maxY > 2) {
            float i = (BaseTile.TILE_WIDTH) * 4;
            i += (BaseTile.MARGIN * 3);
            final float magic = i -= getHeight();

            maxYc = ((maxY - 2) * (BaseTile.TILE_WIDTH + BaseTile.MARGIN)) - (BaseTile.TILE_WIDTH - BaseTile.MARGIN - magic);
        }
        if (this.yScrollOffset + dy > maxYc) {
            return;
        }
        this.scroller.startScroll(0 , (int) this.yScrollOffset, 0, dy);
    }

    /**
     * Same step and limit as scrollSunkenTilesDown.
     */
    public void scrollSunkenTilesRight() {

        int dy = (int) (128 * ViewGlobals.DENSITY / 1.5f);
        if (this.yScrollOffset - dy < 0) {
            return;
        }
        this.scroller.startScroll(0, (int) this.yScrollOffset, 0, -dy);
    }

    /**
     * Same as scrollSunkenTilesUp, but measured against the view's width.
     */
    public void scrollSunkenTilesLeft() {

        int dy = (int) (128 * ViewGlobals.DENSITY / 1.5f);

        int maxY = calcMaxYlocOfTiles();
        maxY += 1;
        float maxYc = 0.0f;

        if (maxY > 2) {
            float i = (BaseTile.TILE_WIDTH) * 4;
            i += (BaseTile.MARGIN * 3);
            final float magic = i -= getWidth();

            maxYc = ((maxY - 2) * (BaseTile.TILE_WIDTH + BaseTile.MARGIN)) - (BaseTile.TILE_WIDTH - BaseTile.MARGIN - magic);
        }
        if (this.yScrollOffset + dy > maxYc) {
            return;
        }

        this.scroller.startScroll(0, (int) this.yScrollOffset, 0, dy);
    }

    /** viewSwitcher */
    private IViewSwitcher viewSwitcher;

    /**
     * Must be set before bindingFinished, because scheduleInvalidate reads the current screen from
     * it once systemReady is true.
     */
    public void setViewSwitcher(IViewSwitcher sw) {
        this.viewSwitcher = sw;
    }

    /**
     * Until bindingFinished, scheduleInvalidate requests no repaint.
     */
    public void bindingStarts() {
        Log.i(TAG, "System is NOT ready");
        systemReady = false;
    }

    public void bindingFinished() {
        Log.i(TAG, "System IS READY");
        systemReady = true;
    }

    /**
     * Swaps in the new list, then recycles and empties the old one. Synchronized on this view,
     * while other methods use the list without locking. Passing in the current list recycles and
     * empties it.
     */
    public synchronized void setTiles(ArrayList<BaseTile> newTiles) {

        List<BaseTile> old = tiles;
        tiles = newTiles;

        if (old != null) {
            for (BaseTile xTile : old) {
                xTile.permaRecycle();
            }
        }

        if (old != null)
            old.clear();
    }

    /**
     * Scrolls to 0, or to -56 when the marginal setting is on, over 400 ms.
     */
    public void scrollToTop() {
        float yOffset = 0;
        if (this.useWP7Marginal)
            yOffset -= 56;
        this.scroller.startScroll(0, (int) this.yScrollOffset, 0,
                (int) (yOffset - this.yScrollOffset), 400);
        this.scheduleInvalidate();
    }

    /**
     * Forwards the count to mail tiles whose tile id equals the mailbox id.
     */
    @Override
    public void onMailArrived(int mailboxId, int count) {

        Log.i("mailservice", "(at app) got mailbox " + mailboxId + " count "
                + count);

        int tilecount = tiles.size();
        for (int i = 0; i < tilecount; i++) {
            BaseTile t = tiles.get(i);
            if (t instanceof MailTile) {

                MailTile mt = (MailTile) t;
                if (mt.getId() == mailboxId)
                    mt.mailArrived(count);
            }
        }
    }

    /**
     * Forwards the sender and subject to mail tiles whose tile id equals the mailbox id.
     */
    @Override
    public void onLatestMailDetails(int mailboxId, String sender, String subject) {

        int tilecount = tiles.size();
        for (int i = 0; i < tilecount; i++) {
            BaseTile t = tiles.get(i);
            if (t instanceof MailTile) {

                MailTile mt = (MailTile) t;
                if (mt.getId() == mailboxId)
                    mt.mailDetailsArrived(sender, subject);
            }
        }
    }

    /**
     * The null check lets this run before the tile list exists.
     */
    public void wakeMailboxes() {

        if (tiles != null) {
            for (BaseTile t : tiles) {
                if (t instanceof MailTile) {
                    ((MailTile) t).wake();
                }
            }
        }

    }

    /**
     * Logs native heap and Java heap figures in megabytes with two decimals.
     */
    public static void logHeap() {

        Double allocated = new Double(android.os.Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
        Double available = new Double(android.os.Debug.getNativeHeapSize()) / 1048576d;
        Double free = new Double(android.os.Debug.getNativeHeapFreeSize()) / 1048576d;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Log.d("gllauncher", "debug. =================================");
        Log.d("gllauncher", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        Log.d("gllauncher", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }

    /**
     * Debugging helper, adds a cube tile with id 99999.
     */
    public void undoDebug() {

        // The debug cube goes to the next free location, is fully opaque and is bound to this view
        // before it joins the list.
        Point freeloc = this.calcNextFreeLoc();
        CubeTile debugCube = new CubeTile(99999, freeloc.x, freeloc.y, 0, "traa", "", "", "", 99999);
        debugCube.setBaseAlpha(255);
        debugCube.bind(this);
        tiles.add(debugCube);
        this.invalidate();
    }

    public void doDebugAnim() {
    }

	/**
	 * Lowers the selection at once without animating: every other tile gets Z 10 directly, and no
	 * tile locations are saved.
	 */
	public void endSelectionModeNoAnim() {

        Log.i(TAG, "endSelectionMode no anim!!");

        int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            if (t != selectedTile) {
                t.Z = 10;
            }
        }

        if (selectedTile != null) {
            selectedTile.unselect(false);
        }
        selectedTile = null;
    }

    /**
     * Show the previously hidden arrow.
     */
    public void showArrow() {
        this.hideArrow = false;
    }

    /**
     * Reads the orientation from the resource configuration; draw calls it at the start of every
     * frame.
     */
    public void setCurrentOrientation() {
        CURRENT_ORIENTATION = TestView.this.getResources().getConfiguration().orientation;
    }

    /**
     * Recycles and removes every tile. The list is shared, so every instance loses its tiles until
     * setTiles supplies new ones.
     */
    public void beginOrientationChange() {
        for (BaseTile t : tiles)
            t.recycle();
        tiles.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // In landscape the two tile rows are centred vertically. Example: height 480, TILE_WIDTH
        // 200 and MARGIN 13 give (480 - 413) / 2 = 33.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            BaseTile.TOP_MARGIN = BaseTile.MARGIN;
        else {
            int h = bottom - top;
            BaseTile.TOP_MARGIN = (h - BaseTile.TILE_WIDTH * 2 - BaseTile.MARGIN) / 2;
        }

        // Normalized so x is the short side whatever the orientation. draw and the arrow layout
        // rely on this portrait form.
        screenSize = new Point(getMeasuredWidth(), getMeasuredHeight());
        if (screenSize.x > screenSize.y) {
            int z = screenSize.x;
            screenSize.x = screenSize.y;
            screenSize.y = z;
        }

        screenMidY = screenSize.y / 2;
        screenMidX = screenSize.x / 2;

    }

    /**
     * Derives the static tile metrics from the shorter display side and ViewGlobals.DENSITY, which
     * must already hold the density. Example at density 1.5 and 480 px: MARGIN 13, tile area 408,
     * TILE_WIDTH 369/2 = 184, which snaps to 183 and is then bumped to 184. ICON_WIDTH is then 99.
     */
    private void calculateTileSize() {

        int h = getResources().getDisplayMetrics().widthPixels;
        int v = getResources().getDisplayMetrics().heightPixels;
        if (h > v) {
            h = v;
        }

        Settings1 settings = LaunchDb.getInstance(getContext()).getSettings1();

        float density = ViewGlobals.DENSITY;

        BaseTile.MARGIN = (int) (13 * density / 1.5f);

        int tileAreaWidth = (int) (h - 72 * density / 1.5f);

        BaseTile.TILE_WIDTH =
                (tileAreaWidth - (BaseTile.MARGIN * 3)) / 2;

        Log.i(TAG, "REMAINING SIZE GIVES TILE " + BaseTile.TILE_WIDTH);

        // TILE_WIDTH / 3 is integer division, so this rounds down to a multiple of 3. The two
        // ranges below then pull widths near 184 and 216 to exactly those values.
        BaseTile.TILE_WIDTH = Math.round(BaseTile.TILE_WIDTH / 3) * 3;
        if (BaseTile.TILE_WIDTH >= 183 && BaseTile.TILE_WIDTH <= 186) {
            BaseTile.TILE_WIDTH = 184;
        }
        if (BaseTile.TILE_WIDTH >= 210 && BaseTile.TILE_WIDTH <= 216) {
            BaseTile.TILE_WIDTH = 216;
        }

        BaseTile.TOP_MARGIN = BaseTile.MARGIN;
        BaseTile.LEFT_MARGIN = BaseTile.MARGIN;

        // Smaller tiles keep the margin, double the outer margin and shrink the tile: (408 - 52 -
        // 13) / 2 = 171 at density 1.5.
        if (settings.useSmallerTiles) {
            BaseTile.MARGIN = (int) (13 * density / 1.5f);
            BaseTile.LEFT_MARGIN = (int) (26 * density / 1.5f);

            BaseTile.TILE_WIDTH = (int) ((tileAreaWidth - BaseTile.LEFT_MARGIN * 2 - BaseTile.MARGIN) / 2f);
        }

        BaseTile.ICON_WIDTH = BaseTile.TILE_WIDTH * 54 / 100;
        Log.d(TAG, "SIZES ARE CHOSEN:" + BaseTile.TILE_WIDTH + " " + BaseTile.MARGIN + " LEFT MARGIN " + BaseTile.LEFT_MARGIN + " TOP MARGIN " + BaseTile.TOP_MARGIN);
    }

    /**
     * Frees the shadow bitmap of every tile.
     */
    public void releaseShadowBitmaps() {

        final int count = tiles.size();
        for (int i = 0; i < count; i++) {
            BaseTile t = tiles.get(i);
            t.releaseShadowBitmap();
        }
    }

    /**
     * Squeeze factor between 0.95 and 1.0, written by the OverScroller's squeeze listener.
     */
    private float mSqueeze = 1.0f;

    /**
     * A field initializer, so it exists before initView builds the ScrollWrapper that hands it to
     * both OverScrollers.
     */
    private OverScroller.OnSqueezeListener mListener = new OverScroller.OnSqueezeListener() {

        @Override
        public void squeeze(float value, boolean cubic) {

            // Cubic mode snaps values above 0.95 to 1.0; the other mode snaps values below 0.1 to
            // 0.95. Otherwise both map linearly, so 0.5 gives 0.975.
            if (cubic) {
                // clamp at max
                if (value > .95f) {
                    mSqueeze = 1.f;
                } else {
                    mSqueeze = .95f + (value * .05f);
                }
            } else {
                // clamp at min
                if (value < .1f) {
                    mSqueeze = .95f;
                } else {
                    mSqueeze = .95f + (value * .05f);
                }
            }
        }
    };

}
