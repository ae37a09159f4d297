/*
 * Lays its children side by side as horizontal pages and animates between them, and it turns
 * touches into page scrolling, tile list scrolling, cube rotation, tile dragging, taps or long
 * presses. onInterceptTouchEvent decides, on page 0 only, whether a gesture is taken from the
 * children, and onTouchEvent then runs the gesture through the shared mTouchState value. The
 * delayed CheckForTap and CheckForLongPress runnables move that state forward between events.
 * snapToScreen starts an L7Scroller animation, computeScroll applies each frame, and when the
 * animation ends it commits mCurrentScreen and switches the ad view. setTileView must be called
 * before touches reach onTouchEvent, and updateSettings before a tile swipe ends, because both
 * fields are read without null checks.
 */
package info.wellavan.launcher7.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.L7Scroller;
import info.wellavan.launcher7.db.IAdProvider;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.Settings2;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.CubeTile;

/**
 * This is the view switcher class. It switches the tile screen with the widget screen.
 * Gestures from the launcher arrow on the tile screen are processed here. <p/>
 * <p/>
 * This screen also receives gestures from the widget arrow, enabling the user to move the widget screen (or leave it)
 * by fling gestures.
 *
 */
public class LandscapeViewSwitcher extends ViewGroup implements IViewSwitcher {
    /**
     * Log tag shared by every log call in this class, including those in the inner runnables.
     */
    private static final String TAG = "gllauncher";

    /**
     * Marks that no snap is pending; computeScroll commits mNextScreen only while it differs from
     * this value.
     */
    private static final int INVALID_SCREEN = -1;
    /**
     * Fling threshold in pixels per second, since velocities are computed with a 1000 ms unit; a
     * faster page fling moves one page instead of snapping to the nearest page.
     */
    private static final int SNAP_VELOCITY = 1000;

    /**
     * Gesture states: DOWN is set on touch down, TAP or DONE_WAITING after the tap timeout
     * depending on whether a tile is under the finger, the SCROLL states once movement passes the
     * touch slop, and DRAGGING while a selected tile moves.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLL_TILES = 1;
    private static final int TOUCH_STATE_SCROLL_PAGES = 2;
    private static final int TOUCH_STATE_DOWN = 3;
    private static final int TOUCH_STATE_DONE_WAITING = 4;
    private static final int TOUCH_STATE_TAP = 5;
    private static final int TOUCH_STATE_DRAGGING = 6;
    private static final int TOUCH_STATE_SCROLL_Y = 7;

    private int mTouchState = TOUCH_STATE_REST;
    /**
     * Set on each intercepted down and cleared by the first horizontal move, so the long-press
     * cancel in onInterceptTouchEvent runs at most once per gesture.
     */
    private boolean mAllowLongPress = false;

    /**
     * Obtained lazily by onTouchEvent and recycled on cancel or at the end of most up paths.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Makes onMeasure apply the initial scroll position once, on the first measure pass only.
     */
    private boolean mFirstLayout = true;

    /**
     * Current screen index - 0 - left of two, 1 - right of two
     */
    public int mCurrentScreen = 0;
    /**
     * Target page of the running snap animation, or INVALID_SCREEN when none is pending.
     */
    private int mNextScreen = INVALID_SCREEN;
    private L7Scroller mScroller;
    private int mTouchSlop;
    /**
     * Finger position of the previous event; moves are measured against it, and the runnables read
     * it as the current finger position.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Display width, read once in init and used for the dragger strip bounds and the page width.
     */
    private int SCREEN_WIDTH;
    /**
     * Width in pixels of the dragger strip at the right edge of page 0, set to 54 dp.
     */
    private float DRAGGER_WIDTH;
    private TestView mTileView;
    private CheckForTap mCheckForTap;
    /**
     * Non-null only while a long-press check is posted; each cancel sets it back to null so the
     * next gesture can schedule a new one.
     */
    private CheckForLongPress mPendingLongPress;
    /**
     * Set when the selected tile's drag call refuses a move, so the drop on release ends selection
     * mode.
     */
    private boolean mEndDragRequested;

    /**
     * Time of the last down event, used to pass the press duration to a tapped tile.
     */
    private long mDownEventTime = 0;

    /**
     * Tile under the finger when the press began; a long press fires only if the finger is still
     * over this same tile.
     */
    private BaseTile mOriginalTile = null;

    /**
     * The search and arrow views are found lazily by id and cached; updateSettings clears both
     * caches so they are looked up again.
     */
    private SearchView mSearchView = null;
    private ArrowView mArrow = null;

    /**
     * Cube tile being rotated by the current gesture, or null; only a cube that reports itself as
     * initiator is stored here.
     */
    private CubeTile initiatorCube = null;

    private int mMaximumVelocity;

    /**
     * While a tile is dragged within 48 dp / 1.5 of the left edge, scrolls sunken tiles right
     * every 500 ms, e.g. within 48 px at DENSITY 1.5 or 64 px at DENSITY 2.
     */
    @SuppressLint("NewApi")
    private final Runnable mScrollerRight = new Runnable() {
        @Override
        public void run() {
            mTileView.scrollSunkenTilesRight();
            mTileView.postInvalidate();
            // Reposts itself only while dragging continues near the edge, so lifting the finger or
            // moving away stops the repetition.
            if (mTouchState == TOUCH_STATE_DRAGGING && mLastMotionX < (48.f * ViewGlobals.DENSITY / 1.5f)) {
                LandscapeViewSwitcher.this.postDelayed(mScrollerRight, 500);
            }
        }
    };

    /**
     * Mirror of mScrollerRight for the right edge: scrolls sunken tiles left every 500 ms while
     * the drag stays within the same margin of the tile view's right side.
     */
    @SuppressLint("NewApi")
    private final Runnable mScrollerLeft = new Runnable() {
        @Override
        public void run() {
            mTileView.scrollSunkenTilesLeft();
            mTileView.postInvalidate();
            if (mTouchState == TOUCH_STATE_DRAGGING && mLastMotionX > mTileView.getWidth() - (48.f * ViewGlobals.DENSITY / 1.5f)) {
                LandscapeViewSwitcher.this.postDelayed(mScrollerLeft, 500);
            }
        }
    };

    public LandscapeViewSwitcher(Context context) {
        super(context);
        init();
    }

    public LandscapeViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Places each visible child at x = previous right edge and y = 0, at its measured size; GONE
     * children take no space, so the next visible child moves left to fill it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        final int count = getChildCount();

        int tmp = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
                tmp++;

            }
        }
    }

    /**
     * Measures the first child to the switcher's own width and the others to the parent's width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both dimensions must be given exactly; any other mode throws, so the parent has to fix
        // this view's size.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // The first child gets the page width without the dragger strip, e.g. an 800 px screen
            // at DENSITY 1.5 gives 800 - 81 = 719 px; the other children get the incoming width
            // spec unchanged.
            if (i < 1) {
                int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(getMyWidth(), MeasureSpec.EXACTLY);
                getChildAt(i).measure(widthMeasureSpec2, heightMeasureSpec);
            } else {
                getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        // Uses the incoming width, so a page set by setCurrentScreen before the first measure
        // decides where the view starts.
        if (mFirstLayout) {
            scrollTo(mCurrentScreen * width, 0);
            mFirstLayout = false;
        }
    }

    private void init() {
        // The screen width is read only here, from the default display at construction.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        SCREEN_WIDTH = d.getWidth();

        mScroller = new L7Scroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        DRAGGER_WIDTH = 54 * ViewGlobals.DENSITY;
    }

    @Override
    public void computeScroll() {
        // While the animation runs, each frame applies the scroller position and requests another
        // redraw; on API 11 and later the tile view is redrawn too.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());

            final float scrollFactor = mScroller.getCurrX() / (float) (SCREEN_WIDTH * 2);
            postInvalidate();
            if (Build.VERSION.SDK_INT >= 11) {
                mTileView.postInvalidate();
            }

        } else if (mNextScreen != INVALID_SCREEN) {
            // Clamps the target to the range of existing children before committing it as the
            // current page.
            mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));

            // The ad view is shown on any page other than 0 and hidden on page 0; the context must
            // implement IAdProvider, or the cast fails.
            if (mCurrentScreen != 0) {
                ((IAdProvider) getContext()).displayAdView(true);
            } else {
                ((IAdProvider) getContext()).displayAdView(false);
            }


            mNextScreen = INVALID_SCREEN;
        }
    }

    @Override
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    public void setTileView(TestView myMainScreen) {
        mTileView = myMainScreen;
    }

    /**
     * Snaps the screen to the tile screen
     */
    public void snapToHome() {
        ((IAdProvider) getContext()).displayAdView(false);
        snapToScreen(0);
    }

    /**
     * Sets the current screen.
     *
     * @param screenIndex
     */
    public void setCurrentScreen(int screenIndex) {
        this.mCurrentScreen = screenIndex;
    }

    /**
     * Processes touch events, like fling gestures and normal taps. Decides whether to process them with us or pass them
     * to the view under the event point.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker serves a whole gesture and is fed every event, so velocities at release
        // reflect the full movement.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mDownEventTime = System.currentTimeMillis();
                mEndDragRequested = false;
                // Records the tile view's offset at touch down; a swipe opens widgets only if the
                // list was at offset 0 when the gesture began.
                mYOffsetAtStart = mTileView.yScrollOffset;

                // DOWN stays until movement passes the slop or CheckForTap runs after the tap
                // timeout.
                mTouchState = TOUCH_STATE_DOWN;

                ((IAdProvider) getContext()).displayAdView(false);

                if (mCheckForTap == null) {
                    mCheckForTap = new CheckForTap();
                }

                // Cube rotation can start only outside selection mode and on page 0; an initiator
                // cube under the finger begins manipulation, and any other case clears the cube.
                if (mTileView.selectedTile == null) {
                    if (getCurrentScreen() == 0) {
                        BaseTile t = mTileView.findTileAtEventLocation(x, y);
                        if (t != null && t instanceof CubeTile) {
                            CubeTile ct = (CubeTile) t;
                            if (ct.isInitiator()) {
                                initiatorCube = ct;
                                initiatorCube.startManipulation();
                            } else {
                                initiatorCube = null;
                            }
                        } else {
                            initiatorCube = null;
                        }
                    } else {
                        initiatorCube = null;
                    }
                }
                // The tap runnable object is reused between gestures and set to null only on
                // cancel or release.
                postDelayed(mCheckForTap, ViewConfiguration.getTapTimeout());
                break;

            case MotionEvent.ACTION_MOVE:

                // * Measures the distance between where user touched and where motion occured now
                // * Depending on the swipe size, the amount of swipe is determined
                // * Page scrolling is chosen when the touch is on the dragger area at the right edge

                final int deltaX = (int) (mLastMotionX - x);
                final int deltaY = (int) (mLastMotionY - y);

                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                // Adds the scroll offset and 29 dp; the comparison below adds the same 29 dp, so
                // it cancels. At DENSITY 1.5 with an 800 px screen on page 0, paging starts when x
                // > 800 - 81 = 719, that is inside the dragger strip.
                final int logicalX = (int) (getScrollX() + x + 29f * ViewGlobals.DENSITY);

                boolean xMoved = xDiff > mTouchSlop;
                boolean yMoved = yDiff > mTouchSlop;

                int scrollX = getScrollX();

                // With a cube active and both axes past the slop, only the larger axis counts,
                // e.g. xDiff 20 and yDiff 35 gives rotation, not scrolling.
                if (xMoved && yMoved) {
                    if (initiatorCube != null) {
                        if (xDiff > yDiff) {
                            xMoved = true;
                            yMoved = false;
                        } else {
                            yMoved = true;
                            xMoved = false;
                        }
                    }
                }

                // The first horizontal move past the slop from a pre-scroll state fixes the mode
                // for the rest of the gesture and cancels any pending long press.
                if (xMoved && ((mTouchState == TOUCH_STATE_DOWN) || (mTouchState == TOUCH_STATE_TAP) || (mTouchState == TOUCH_STATE_DONE_WAITING))) {
                    if (logicalX > SCREEN_WIDTH - DRAGGER_WIDTH + 29f * ViewGlobals.DENSITY) {
                        mTouchState = TOUCH_STATE_SCROLL_PAGES;
                    } else {
                        mTouchState = TOUCH_STATE_SCROLL_TILES;
                    }

                    if (mPendingLongPress != null) {
                        removeCallbacks(mPendingLongPress);
                        mPendingLongPress = null;
                    }

                } else if (((mTouchState == TOUCH_STATE_DOWN) || (mTouchState == TOUCH_STATE_TAP) || (mTouchState == TOUCH_STATE_DONE_WAITING)) & yMoved && initiatorCube != null) {
                    mTouchState = TOUCH_STATE_SCROLL_Y;
                    if (mPendingLongPress != null) {
                        removeCallbacks(mPendingLongPress);
                        mPendingLongPress = null;
                    }

                }

                if (mTileView.selectedTile == null) {
                    // Updating the reference on each move makes every delta incremental rather
                    // than measured from the touch down point.
                    mLastMotionX = x;
                    mLastMotionY = y;

                    if (mTouchState == TOUCH_STATE_SCROLL_PAGES) {
                        // A negative delta means the finger moved right, so the view scrolls left
                        // but not past 0, e.g. scrollX 30 and deltaX -50 gives scrollBy(-30).
                        if (deltaX < 0) {
                            if (scrollX > 0) {
                                scrollBy(Math.max(-scrollX, deltaX), 0);
                            }
                        } else if (deltaX > 0) {
                            // Space left to the right: right edge of the last child minus the
                            // visible right edge, e.g. children of 719 and 800 px end at 1519, so
                            // at scrollX 0 there are 1519 - 0 - 719 = 800 px.
                            final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getMyWidth();
                            if (availableToScroll > 0) {
                                scrollBy(Math.min(availableToScroll, deltaX), 0);
                            }
                        }

                    } else if (mTouchState == TOUCH_STATE_SCROLL_TILES) {
                        mTouchState = TOUCH_STATE_SCROLL_TILES;
                        if (mTileView.selectedTile == null) {
                            // The horizontal finger delta is passed as the second argument of the
                            // tile view's doScrollBy.
                            mTileView.doScrollBy(0, deltaX);
                            mTileView.invalidate();
                        }
                    } else if (mTouchState == TOUCH_STATE_SCROLL_Y) {
                        // Rotation follows the vertical change since the previous move.
                        initiatorCube.setRotation(deltaY);
                    }
                } else {
                    // Selection mode: a tile is selected, so moves drag it instead of scrolling.
                    final int dragXDiff = (int) (mLastMotionX - x);
                    final int dragYDiff = (int) (mLastMotionY - y);

                    // Once past the pre-scroll states, each move drags the selected tile; a
                    // refused move flags the drag to end on release.
                    if (mTouchState != TOUCH_STATE_DOWN && mTouchState != TOUCH_STATE_TAP && mTouchState != TOUCH_STATE_DONE_WAITING) {
                        mTouchState = TOUCH_STATE_DRAGGING;

                        if (mTileView.selectedTile.drag(dragXDiff, dragYDiff, x, y)) {
                            mTileView.doDragOverTiles();
                            mEndDragRequested = false;
                        } else {
                            mEndDragRequested = true;
                        }

                        // Near either edge the sunken tiles scroll once at once; removing the
                        // runnable before posting keeps one pending instance per side.
                        if (x < (48.f * ViewGlobals.DENSITY / 1.5f)) {
                            mTileView.scrollSunkenTilesRight();
                            removeCallbacks(mScrollerRight);
                            LandscapeViewSwitcher.this.postDelayed(mScrollerRight, 500);
                            mTileView.postInvalidate();
                        } else if (x > mTileView.getWidth() - (48.f * ViewGlobals.DENSITY / 1.5f)) {
                            mTileView.scrollSunkenTilesLeft();
                            removeCallbacks(mScrollerLeft);
                            LandscapeViewSwitcher.this.postDelayed(mScrollerLeft, 500);
                            mTileView.postInvalidate();
                        }
                    } else if (mTouchState == TOUCH_STATE_DOWN || mTouchState == TOUCH_STATE_TAP || mTouchState == TOUCH_STATE_DONE_WAITING) {
                        // A drag starts only when the touch is not on the tile's unpin or edit
                        // control; startDragIfNeeded compares the passed coordinates with the
                        // touch slop.
                        if (!mTileView.selectedTile.isUnpinClicked(x, y) && !mTileView.selectedTile.isEditTileClicked(x, y)) {
                            startDragIfNeeded((int) x, (int) y);
                        }
                    }
                    mLastMotionX = x;
                    mLastMotionY = y;
                }
                break;
            // Cancel drops the tracker, both timers and the state without any click or snap.
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                if (mCheckForTap != null) {
                    removeCallbacks(mCheckForTap);
                    mCheckForTap = null;
                }

                if (mPendingLongPress != null) {
                    removeCallbacks(mPendingLongPress);
                    mPendingLongPress = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_UP:
                // Stored so that a tile tap made through performClickOnTileOrAnything gets the
                // release position.
                mLastMotionX = x;
                mLastMotionY = y;

                if (mCheckForTap != null) {
                    removeCallbacks(mCheckForTap);
                    mCheckForTap = null;
                }

                if (mPendingLongPress != null) {
                    removeCallbacks(mPendingLongPress);
                    mPendingLongPress = null;
                }
                if (mTileView.selectedTile == null) {

                    // Movement never passed the slop, so the release counts as a click.
                    if (mTouchState == TOUCH_STATE_TAP || mTouchState == TOUCH_STATE_DONE_WAITING || mTouchState == TOUCH_STATE_DOWN) {
                        performClickOnTileOrAnything(x, y);
                    } else if (mTouchState == TOUCH_STATE_SCROLL_PAGES) {
                        final VelocityTracker velocityTracker = mVelocityTracker;
                        // Velocity in pixels per second, capped at the system maximum fling speed.
                        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                        int velocityX = (int) velocityTracker.getXVelocity();

                        // E.g. 1500 px/s while on page 1 snaps to page 0, while 600 px/s snaps to
                        // whichever page is nearest the current scroll.
                        if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                            // Fling hard enough to move left
                            snapToScreen(mCurrentScreen - 1);
                        } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                            // Fling hard enough to move right
                            snapToScreen(mCurrentScreen + 1);
                        } else {
                            snapToDestination();
                        }

                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                    } else if (mTouchState == TOUCH_STATE_SCROLL_TILES) {
                        final VelocityTracker velocityTracker = mVelocityTracker;
                        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                        // Horizontal velocity; with the list at offset 0 at touch down, swipe
                        // access enabled in mSettings2 and more than 1000 px/s, widgets open;
                        // otherwise the tile view flings with it.
                        int velocityY = (int) velocityTracker.getXVelocity();
                        if (mYOffsetAtStart == 0 && (mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_SWIPE) == Settings2.WIDGET_ACCESS_SWIPE && velocityY > 1000) {
                            ViewGlobals.startWidgets(getContext());
                        } else {
                            mTileView.doFling(0, velocityY);
                        }
                    } else if (mTouchState == TOUCH_STATE_SCROLL_Y && initiatorCube != null) {
                        // The vertical velocity is negated before it is handed to the cube to
                        // finish its rotation.
                        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                        int velocityY = (int) mVelocityTracker.getYVelocity();
                        initiatorCube.finishRotation(-velocityY);
                    }

                } else {
                    if (mTouchState != TOUCH_STATE_DOWN && mTouchState != TOUCH_STATE_TAP && mTouchState != TOUCH_STATE_DONE_WAITING) {
                        if (mTouchState == TOUCH_STATE_DRAGGING) {
                            // A refused drop checks the release point: empty space ends selection
                            // mode, and a tile there becomes the new selection.
                            boolean ok = mTileView.doEndDraggingSession(x, y);
                            Log.d(TAG, "drag end request=" + ok);
                            if (!ok) {
                                BaseTile t = mTileView.findTileAtEventLocation(x, y);
                                Log.d(TAG, "found tile " + t + " from location");
                                if (t == null) {
                                    mTileView.endSelectionMode(mTileView.getTiles().size());
                                } else {
                                    mTileView.doSwitchSelectedTile(t);
                                    mOriginalTile = t;
                                }
                            } else {
                                Log.d(TAG, "endDragRequest=" + mEndDragRequested);
                                // The drop was accepted but a move was refused during the drag, so
                                // selection mode ends.
                                if (mEndDragRequested) {
                                    mTileView.endSelectionMode(mTileView.getTiles().size());
                                }
                            }
                        }
                    } else {
                        if (mTileView.selectedTile != null) {
                            // Unpin and edit controls take priority over tile switching; break
                            // leaves the switch directly, so these paths set the rest state
                            // themselves.
                            if (mTileView.selectedTile.isUnpinClicked(x, y)) {
                                mTileView.unpin(mTileView.selectedTile);
                                mTileView.endSelectionMode(mTileView.getTiles().size());
                                mOriginalTile = null;
                                mTouchState = TOUCH_STATE_REST;
                                break;
                            } else if (mTileView.selectedTile.isEditTileClicked(x, y)) {
                                mTileView.selectedTile.onBeginTileEdit();
                                mOriginalTile = null;
                                mTouchState = TOUCH_STATE_REST;
                                break;
                            }
                        }

                        // Stores the tap position on the tile view before the hit test.
                        mTileView.lastTapX = x;
                        mTileView.lastTapY = y;

                        BaseTile tileAt = mTileView.findTileAtEventLocation(x, y);
                        Log.i(TAG, "tileAt=" + tileAt + " " + (tileAt != null ? tileAt.titleText : ""));
                        // A tap on empty space leaves selection mode; a tap on another tile moves
                        // the selection to it.
                        if (tileAt == null) {
                            mTileView.endSelectionMode(mTileView.getTiles().size());
                            Log.d("gllauncher", "selection mode terminated.");
                        } else {
                            if (tileAt != mTileView.selectedTile) {
                                mTileView.doSwitchSelectedTile(tileAt);
                                Log.i(TAG, "switching from tile " + mOriginalTile + " to " + tileAt);
                                mOriginalTile = tileAt;
                            } else {
                                Log.i(TAG, "Located " + tileAt + " which is original.");
                            }
                        }
                    }
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        // Every event is consumed, so no event reaches a child once this view handles the gesture.
        return true;
    }

    /**
     * Tile view offset stored at touch down and read when a tile scroll ends.
     */
    float mYOffsetAtStart;

    /**
     * Activates dragging of a tile if the given values exceed the touch slop.
     *
     * @param x
     * @param y
     */
    private void startDragIfNeeded(int x, int y) {
        // Switches to DRAGGING when either value exceeds the slop, so the next move drags the
        // selected tile.
        if (Math.abs(x) > mTouchSlop || Math.abs(y) > mTouchSlop) {
            mTouchState = TOUCH_STATE_DRAGGING;
        }
    }

    /**
     * Snaps to the screen closest to the current scroll position.
     */
    private void snapToDestination() {
        final int screenWidth = getMyWidth();
        // Rounds to the nearest page, e.g. page width 719 and scrollX 400 gives (400 + 359) / 719
        // = 1, while scrollX 300 gives 0.
        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

        snapToScreen(whichScreen);
    }

    /**
     * Snaps to a screen with an animation.
     *
     * @param whichScreen
     */
    public void snapToScreen(int whichScreen) {
        // A request made while an animation is still running is ignored, so the running snap
        // completes first.
        if (mScroller.isFinished()) {
            whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
            mNextScreen = whichScreen;

            final int newX = whichScreen * getMyWidth();
            final int delta = newX - getScrollX();
            // Two milliseconds per pixel, e.g. a 719 px move takes 1438 ms; the arrow rotation
            // gets the distance in ms but at least 350.
            int duration = Math.abs(delta) * 2;

            mScroller.startScroll(getScrollX(), 0, delta, 0, duration);

            if (mArrow == null) {
                mArrow = (ArrowView) findViewById(R.id.arrow);
            }

            if (mArrow != null) {
                mArrow.beginArrowRotation(Math.max(350, Math.abs(delta)), whichScreen);
            }

            invalidate();

            // On API 11 and later the tile view is also invalidated so it redraws during the
            // animation.
            if (Build.VERSION.SDK_INT >= 11) {
                mTileView.invalidate();
            }
        }
    }

    /**
     * Gets the width of the landscape UI.
     *
     * @return
     */
    public int getMyWidth() {
        // Page width without the dragger strip, e.g. 800 - 54 × 1.5 = 719 px; the fraction is
        // dropped by the cast.
        return (int) (SCREEN_WIDTH - DRAGGER_WIDTH);
    }

    /**
     * Performs a tile click. Passes it to entire tile, if required.
     *
     * @param x
     * @param y
     */
    private void performClickOnTileOrAnything(final float x, final float y) {
        // Press duration from touch down to this release, passed to the tapped tile.
        final long clickDuration = System.currentTimeMillis() - mDownEventTime;

        if (mPendingLongPress != null) {
            removeCallbacks(mPendingLongPress);
            mPendingLongPress = null;
        }

        RectF screenRc;

        Log.i(TAG, "*** click detected: " + getCurrentScreen());
        // Clicks count only when no snap animation is running; on page 0 a tile left of the strip
        // gets the tap and the method returns without resetting the state.
        if (mScroller.isFinished() && getCurrentScreen() == 0) {
            if (x < SCREEN_WIDTH - DRAGGER_WIDTH) {
                BaseTile tile = mTileView.findTileAtEventLocation(x, y);

                if (tile != null) {
                    tile.onSingleTapConfirmed(mLastMotionX, mLastMotionY, clickDuration);
                    return;
                }
            }

            float left = SCREEN_WIDTH - DRAGGER_WIDTH;
            // Centers the arrow bitmap in the strip, e.g. strip start 719, strip width 81 and
            // arrow width 30 gives 719 + 40.5 - 15 = 744.5.
            left = left + (DRAGGER_WIDTH / 2) - mTileView.arrowBitmap.getWidth() / 2f;

            float top = 24 * ViewGlobals.DENSITY;
            screenRc = new RectF(left, top, left + mTileView.arrowBitmap.getWidth(), top + mTileView.arrowBitmap.getHeight());
            // Negative insets enlarge the hit area by 20 dp / 1.5 per side, that is 20 px at
            // DENSITY 1.5.
            screenRc.inset(-20 * ViewGlobals.DENSITY / 1.5f, -20 * ViewGlobals.DENSITY / 1.5f);

            Log.i(TAG, screenRc + " contains " + x + "," + y);

            if (screenRc.contains(x, y))
                snapToScreen(1);
        } else if (mScroller.isFinished() && getCurrentScreen() == 1) {
            // Event coordinates are relative to this view, so on page 1 the arrow hit area is
            // centered in a strip-wide band at the left edge.
            float left = 0;
            left = left + (DRAGGER_WIDTH / 2) - mTileView.arrowBitmap.getWidth() / 2f;

            float top = 24 * ViewGlobals.DENSITY;
            screenRc = new RectF(left, top, left + mTileView.arrowBitmap.getWidth(), top + mTileView.arrowBitmap.getHeight());
            screenRc.inset(-20 * ViewGlobals.DENSITY / 1.5f, -20 * ViewGlobals.DENSITY / 1.5f);

            Log.i(TAG, screenRc + " contains (bk) " + x + "," + y);

            if (screenRc.contains(x, y))
                snapToScreen(0);
        }

        // Reached by every path except the tile tap, ending the gesture in the rest state.
        mOriginalTile = null;
        mTouchState = TOUCH_STATE_REST;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        // Without a tile view, or on any page but 0, children receive all touches.
        if (mTileView == null)
            return false;

        if (mCurrentScreen != 0)
            return false;

        // In selection mode or while the tile view is still scrolling, every event is taken so
        // onTouchEvent handles it.
        if (mTileView.selectedTile != null || !mTileView.isScrollFinished())
            return true;

        final int action = ev.getAction();
        // A move after this view has claimed the gesture keeps being intercepted.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST)
            return true;

        final float x = ev.getX();
        final float y = ev.getY();
        boolean xMoved = false;
        boolean yMoved = false;

        switch (action) {
            case MotionEvent.ACTION_MOVE:

                xMoved = Math.abs(x - mLastMotionX) > mTouchSlop;
                yMoved = Math.abs(y - mLastMotionY) > mTouchSlop;

                // A horizontal move past the slop claims the gesture and cancels the long press
                // both here and on the child view for the current page.
                if (xMoved) {
                    mTouchState = TOUCH_STATE_SCROLL_TILES;
                    if (mAllowLongPress) {
                        mAllowLongPress = false;

                        getHandler().removeCallbacks(mPendingLongPress);
                        mPendingLongPress = null;
                        final View currentScreen = getChildAt(mCurrentScreen);
                        currentScreen.cancelLongPress();

                    }
                }
                break;


            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;

                // Remembers the pressed tile so CheckForLongPress can check that the finger is
                // still on it.
                mOriginalTile = mTileView.findTileAtEventLocation(x, y);

                mAllowLongPress = true;
                // If the tile view is still scrolling, the down event itself is intercepted.
                mTouchState = mTileView.isScrollFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLL_TILES;

                if (mPendingLongPress == null) {
                    mPendingLongPress = new CheckForLongPress();
                    // Posted through the view's handler, so the view must be attached; the delay
                    // covers both the tap and long-press timeouts.
                    getHandler().postDelayed(mPendingLongPress, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout());
                    Log.i(TAG, "long press scheduled");
                }
                break;
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;

                if (mPendingLongPress != null) {
                    getHandler().removeCallbacks(mPendingLongPress);
                    mPendingLongPress = null;
                    final View currentScreen = getChildAt(mCurrentScreen);
                    currentScreen.cancelLongPress();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPendingLongPress != null) {
                    getHandler().removeCallbacks(mPendingLongPress);
                    mPendingLongPress = null;
                    final View currentScreen = getChildAt(mCurrentScreen);
                    currentScreen.cancelLongPress();
                }
                break;
        }

        // The gesture is taken from the children whenever the state has left REST.
        intercept = mTouchState != TOUCH_STATE_REST;
        return intercept;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mSearchView == null) {
            mSearchView = (SearchView) findViewById(R.id.search);
        }

        if (mSearchView != null) {
            // Search alpha follows scroll progress relative to the main screen width, e.g. l = 360
            // with width 720 gives 0.5 and alpha 127, clamped to 0..255.
            float coeff = (float) l / ViewGlobals.myMainScreen.getMeasuredWidth();

            int alpha = (int) (255 * coeff);

            if (alpha < 0) {
                alpha = 0;
            }

            if (alpha > 255) {
                alpha = 255;
            }

            mSearchView.setViewAlpha(alpha);
        }
    }

    @Override
    public void updateSettings(Settings1 settings1, Settings2 settings2) {
        // Clears the cached arrow and search views so the next use looks them up again.
        mArrow = null;
        mSearchView = null;

        mSettings2 = settings2;

        ((SearchView) findViewById(R.id.search)).updateSettings();

        if (settings1.hideSearch)
            ((SearchView) findViewById(R.id.search)).setVisibility(View.GONE);
        else ((SearchView) findViewById(R.id.search)).setVisibility(View.VISIBLE);

        if ((mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_BUTTON) == Settings2.WIDGET_ACCESS_BUTTON) {
            findViewById(R.id.widgets).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.widgets).setVisibility(View.GONE);
        }
    }

    /**
     * Read when a tile scroll ends; null until updateSettings runs.
     */
    Settings2 mSettings2;

    /**
     * Timer class to check if the user has held his finger on a tile.
     */
    private final class CheckForLongPress implements Runnable {

        @Override
        public void run() {
            Log.i(TAG, "check long press activated");
            if (!mTileView.lockLayout) {
                BaseTile tile = mTileView.findTileAtEventLocation(mLastMotionX, mLastMotionY);
                if (tile != null && tile == mOriginalTile) {
                    if (mCurrentScreen == 0) {
                        tile.onLongPress(mLastMotionX, mLastMotionY);
                        mTouchState = TOUCH_STATE_REST;
                    }
                }
            } else {
                mTouchState = TOUCH_STATE_REST;
            }
            mPendingLongPress = null;
        }
    }

    /**
     * Runs after the tap timeout; if no move has claimed the gesture, DOWN becomes TAP over a
     * tile, which schedules a long-press check unless a tile is selected or a check is already
     * pending, and becomes DONE_WAITING elsewhere.
     */
    private final class CheckForTap implements Runnable {
        @Override
        public void run() {
            if (mTouchState == TOUCH_STATE_DOWN) {
                mTouchState = TOUCH_STATE_TAP;

                BaseTile t = mTileView.findTileAtEventLocation(mLastMotionX, mLastMotionY);
                if (t != null) {
                    mOriginalTile = t;
                    if (mTileView.selectedTile == null && mPendingLongPress == null) {
                        mPendingLongPress = new CheckForLongPress();
                        postDelayed(mPendingLongPress, ViewConfiguration.getLongPressTimeout());
                    }
                } else {
                    mTouchState = TOUCH_STATE_DONE_WAITING;
                    mOriginalTile = null;
                }
            }
        }
    }
}
