/*
 * Pages horizontally between child views laid side by side, and routes touches on the first page
 * to a tile view (TestView) for vertical scrolling, taps, long presses and dragging a selected
 * tile. onInterceptTouchEvent decides whether a gesture on page 0 is taken from the children, and
 * onTouchEvent then drives a state machine kept in mTouchState. Delayed CheckForTap and
 * CheckForLongPress runnables turn a held touch into a tap, then a long press. snapToScreen starts
 * the L7Scroller, and computeScroll advances the scroll and wallpaper offset, then commits
 * mCurrentScreen and notifies the listener once the animation ends. setTileView and updateSettings
 * must run before touches arrive, because mainScreen and mSettings2 are dereferenced without null
 * checks.
 */
package info.wellavan.launcher7.views;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.anim.L7Scroller;
import info.wellavan.launcher7.db.IAdProvider;
import info.wellavan.launcher7.db.IAppSearchProvider;
import info.wellavan.launcher7.db.IStatusbarViewProvider;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.db.Settings2;
import info.wellavan.launcher7.tiles.BaseTile;
import info.wellavan.launcher7.tiles.CubeTile;

import java.lang.reflect.Method;

public class RealViewSwitcher extends ViewGroup implements IViewSwitcher {
	/**
	 * Moves the wallpaper in step with horizontal scrolling, unless the tile view reports a static
	 * background.
	 */
	private WallpaperManager wallpaperManager = null;


	/**
	 * Stored in mNextScreen when no snap is waiting to be committed by computeScroll.
	 */
	private static final int INVALID_SCREEN = -1;

	/**
	 * The velocity at which a fling gesture will cause us to snap to the next
	 * screen
	 */
	private static final int SNAP_VELOCITY = 1000;

	/**
	 * Values of mTouchState: REST is no gesture and DOWN waits for the tap timeout. TAP follows it
	 * on a tile and DONE_WAITING on empty space. SCROLLING_X pages or rotates a cube, SCROLLING_Y
	 * scrolls the tiles and DRAGGING moves the selected tile.
	 */
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING_X = 1;
	private static final int TOUCH_STATE_SCROLLING_Y = 2;
	private static final int TOUCH_STATE_OVERFLING = 4;
	private static final int TOUCH_STATE_OVERSCROLL = 5;
	private static final int TOUCH_STATE_DOWN = 6;
	private static final int TOUCH_STATE_TAP = 7;
	private static final int TOUCH_STATE_DONE_WAITING = 8;
	private static final int TOUCH_STATE_DRAGGING = 9;
	private static final int TOUCH_STATE_LONG_PRESS = 10;

	/**
	 * Distance in pixels a finger must travel before a move counts as a scroll or drag.
	 */
	private int mTouchSlop;
	private int mTouchState = TOUCH_STATE_REST;

	/**
	 * Index of the committed page, changed only by setCurrentScreen or by computeScroll after a
	 * snap finishes.
	 */
	public int mCurrentScreen;
	/**
	 * Target of the running snap, clamped and copied to mCurrentScreen when the scroller stops.
	 */
	private int mNextScreen = INVALID_SCREEN;
	private L7Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private boolean mFirstLayout = true;
	/**
	 * Last recorded pointer position; CheckForTap and CheckForLongPress also use it to find the
	 * tile under the finger.
	 */
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Y at touch down, used to recognise a pull that starts at the top edge while the status bar
	 * is hidden.
	 */
	private float mStartMotionY;

	private OnScreenSwitchListener mOnScreenSwitchListener;
	private int mMaximumVelocity;

	private Runnable mPendingTap = null;
	private Runnable mPendingLongPress = null;
	
	/**
	 * Shorter side of the display, so it holds the portrait width in either orientation; used as
	 * the wallpaper offset divisor and for the arrow hit area.
	 */
	private int SCREEN_WIDTH;

	/**
	 * Tile under the finger when the tap or intercept began; a long press fires only if the same
	 * tile is still under the finger.
	 */
	private BaseTile originalTile = null;

	private TestView mainScreen;
	/**
	 * Start of the current drag, reset to 0 whenever the gesture ends.
	 */
	private long mStartTime = 0;
	/**
	 * Time of ACTION_DOWN, used to pass the hold duration to a tile's single-tap handler.
	 */
	private long mDownEventTime = 0;
	
	/**
	 * Set while the selected tile refuses to follow the finger; if still set when a completed drag
	 * is released, selection mode ends.
	 */
	private boolean endDragRequested = false;

	/**
	 * A CubeTile flagged as initiator that was under the finger at touch down on page 0;
	 * horizontal moves then rotate it instead of paging.
	 */
	private CubeTile initiatorCube = null;

	/**
	 * Repeats every 500 ms while a drag stays in the top band, scrolling the sunken tiles down.
	 * With a DENSITY of 1.5 the band is 48 px high.
	 */
	private Runnable mScrollerDown = new Runnable() {

        @Override
        public void run() {
	        mainScreen.scrollSunkenTilesDown();
	        mainScreen.postInvalidate();
	        // Rechecking state and position stops the repeat once the drag ends or the finger
	        // leaves the band.
	        if (mTouchState==TOUCH_STATE_DRAGGING && mLastMotionY<48*ViewGlobals.DENSITY/1.5f) {
	        	postDelayed(mScrollerDown, 500);
	        }
        }
	};

	/**
	 * Mirror of mScrollerDown for the bottom band, scrolling the sunken tiles up.
	 */
	private Runnable mScrollerUp = new Runnable() {

        @Override
        public void run() {
	        mainScreen.scrollSunkenTilesUp();
	        mainScreen.postInvalidate();
	        if (mTouchState==TOUCH_STATE_DRAGGING && mLastMotionY>mainScreen.getHeight()-48*ViewGlobals.DENSITY/1.5f) {
	        	postDelayed(mScrollerUp, 500);
	        }
        }
	};

	/**
	 * Supplied only through updateSettings and read on release to check the widget access bits.
	 */
	private Settings2 mSettings2;

    public TestView getMainScreen() {
    	return mainScreen;
    }
    
    @Override
	public void setTileView(TestView mainScreen) {
        this.mainScreen = mainScreen;
    }

	/**
	 * ViewSwitcher constructor
	 * 
	 * @param context
	 *            the application's context
	 */
	public RealViewSwitcher(Context context) {
		super(context);
		init();
	}

	/**
	 * ViewSwitcher constructor
	 * 
	 * @param context
	 *            the application's context
	 * @param attrs
	 *            attributes set
	 */
	public RealViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * initialize the instance, setup members with default values
	 */
	private void init() {
		mScroller = new L7Scroller(getContext());
		// The shorter of width and height is kept, so a landscape start still yields the portrait
		// width.
		Display disp = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp.getWidth() < disp.getHeight()) { 
			SCREEN_WIDTH = disp.getWidth();
		} else {
			SCREEN_WIDTH = disp.getHeight();
		}

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		wallpaperManager = WallpaperManager.getInstance(getContext());
		// Seeds the search-hiding flag; updateSettings replaces it later.
		Settings1 sett = LaunchDb.getInstance(getContext()).getSettings1();
		mHideSearch = sett.hideSearch;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Obtained lazily on the first event and recycled on the release branches, so each gesture
		// starts with fresh velocity data.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();


		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mStartMotionY = y;
				mDownEventTime = System.currentTimeMillis();
				endDragRequested = false;
				
				// the only case where we are not dragging is if there are no selected tiles
				if (mainScreen.selectedTile==null) {
					// Stops a page animation by jumping to its end, so a touch that interrupts a
					// snap leaves the view on a page boundary.
					if (!mScroller.isFinished()) {
						mScroller.abortAnimation();
						scrollTo(mScroller.getFinalX(), 0);
					}
					mainScreen.abortAnimations();

					// An overfling becomes an overscroll; only the y position is recorded and tap
					// scheduling is skipped.
					if (mTouchState==TOUCH_STATE_OVERFLING) {
						mTouchState=TOUCH_STATE_OVERSCROLL;
						mLastMotionY = ev.getY();
						break;
					}

					// Cube rotation is offered only on page 0, and only when the touched tile is a
					// CubeTile flagged as initiator.
					if (getCurrentScreen()==0) {
						BaseTile t = mainScreen.findTileAtEventLocation(x, y);
						if (t!=null && t instanceof CubeTile && ((CubeTile)t).isInitiator()) {
							initiatorCube = (CubeTile) t;
							initiatorCube.startManipulation();
						} else {
							initiatorCube=null;
						}
					} else {
						initiatorCube=null;
					}

					// only mark us "down" if we are not already scrolling
					if (mTouchState == TOUCH_STATE_SCROLLING_X || mTouchState == TOUCH_STATE_SCROLLING_Y) {
						if (x>(BaseTile.MARGIN*2+BaseTile.TILE_WIDTH)) {
							mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING_X;
						} else {
							mTouchState = TOUCH_STATE_REST;
						}
					}
					else {
						// Otherwise wait for the tap timeout; CheckForTap promotes DOWN to TAP or
						// DONE_WAITING.
						mTouchState = TOUCH_STATE_DOWN;

						if (mPendingTap == null) {
							mPendingTap = new RealViewSwitcher.CheckForTap();
						}
						postDelayed(mPendingTap, ViewConfiguration.getTapTimeout());

					}

					mLastMotionX = x;
					mLastMotionY = y;
				} else {
					// mark that we are "down" if we are not already dragging / scrolling around
					if (mTouchState!=TOUCH_STATE_DRAGGING) {
						
						// In selection mode a new touch waits for a tap again, unless a drag is
						// already in progress.
						if (mPendingTap==null) {
							mPendingTap = new RealViewSwitcher.CheckForTap();
						}
						mTouchState = TOUCH_STATE_DOWN;
						postDelayed(mPendingTap, ViewConfiguration.getTapTimeout());
					}

				}
				
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mainScreen.selectedTile==null) {
					// In the DOWN states mLastMotionX/Y still hold the down point, so these are
					// total distances travelled and startScrollIfNeeded compares them against the
					// slop.
					int xDiff = (int) Math.abs(x - mLastMotionX);
					int yDiff = (int) Math.abs(y - mLastMotionY);

					switch (mTouchState) {
						case TOUCH_STATE_DOWN:
						case TOUCH_STATE_TAP:
						case TOUCH_STATE_DONE_WAITING:
							startScrollIfNeeded(xDiff, yDiff);
							break;
						case TOUCH_STATE_SCROLLING_Y: {
							final boolean xMoved = xDiff > mTouchSlop;
							final boolean yMoved = yDiff > mTouchSlop;
							
							// Scroll if the user moved far enough
							if (xMoved || yMoved) {
								if (mTouchState == TOUCH_STATE_REST) { 
									if (yDiff>xDiff) {
										mTouchState = TOUCH_STATE_SCROLLING_Y;
									} else {
										mTouchState = TOUCH_STATE_SCROLLING_X;
									}
								}
							}

							if (mTouchState == TOUCH_STATE_SCROLLING_Y) {
								// Positive when the finger moves up, which scrolls the tiles by
								// the same number of pixels.
								final float deltaY = mLastMotionY - y;
								mLastMotionY = y;
								IStatusbarViewProvider mcontext = (IStatusbarViewProvider) getContext();
								// A pull from the top edge with the status bar hidden is kept
								// still here; on release it expands the status bar instead.
								if (!ViewGlobals.statusBarVisible && mcontext.getStatusbarView().getVisibility()==View.GONE &&  mStartMotionY<45*ViewGlobals.DENSITY/1.5f) {
									// a pull from the top edge expands the status bar on release, so don't scroll
								} else {
									mainScreen.doScrollBy(0, (int) deltaY);
									mainScreen.invalidate();
								}
							}
							break;
						}
						case TOUCH_STATE_SCROLLING_X: {
							// The scroll is clamped between 0 and the right edge of the last
							// child. For example, at scrollX 50 a finger moving 80 px right gives
							// deltaX -80, and the view scrolls by max(-50, -80) = -50 to land at
							// 0.
							if (initiatorCube==null) {
								final int deltaX = (int) (mLastMotionX - x);
								mLastMotionX = x;
								final int actualX = getScrollX();
								int delta = 0;
								if (deltaX < 0) {
									if (actualX > 0) {
										scrollBy(Math.max(-actualX, deltaX), 0);
										delta = Math.max(-actualX, deltaX);
									}
								} else if (deltaX > 0) {
									final int availableToScroll = getChildAt(getChildCount()-1).getRight() - actualX - getMyWidth();
	
									if (availableToScroll > 0) {
										scrollBy(Math.min(availableToScroll, deltaX), 0);
										delta = Math.min(availableToScroll, deltaX);
									}
								}
								// The wallpaper offset is the new scrollX over twice SCREEN_WIDTH;
								// with SCREEN_WIDTH 480 and scrollX 480 that is 0.5.
								float f = (float) (actualX+delta) / (SCREEN_WIDTH*2);
								if (!mainScreen.staticBackground) {
									wallpaperManager.setWallpaperOffsets(getWindowToken(), f, 0);
								}
								// From API 11 the tile view is redrawn separately, so it is
								// invalidated on each move.
								if (Build.VERSION.SDK_INT>=11) {
									mainScreen.postInvalidate();
								}
	
							} else {
								float deltaX = mLastMotionX - x;
								mLastMotionX = x;
								// With a cube under the finger, the horizontal movement rotates it
								// by the negated pixel delta.
								initiatorCube.setRotation((int)-deltaX);
							}
						}
	
					}
				} else {
					// Signed movement since the last event, last minus current, handed to the
					// selected tile's drag.
					int xDiff = (int)(mLastMotionX - x);
					int yDiff = (int)(mLastMotionY - y);

					// Before a drag starts, touches on the unpin or edit controls never begin a
					// drag, so their release can act as a click.
					if (mTouchState == TOUCH_STATE_DOWN || mTouchState == TOUCH_STATE_TAP || mTouchState == TOUCH_STATE_DONE_WAITING) {
						if (mainScreen.selectedTile.isUnpinClicked(x, y)) {
							// ignore
						} else if (mainScreen.selectedTile.isEditTileClicked(x, y)) {
							// ignore
						} else {
							startDragIfNeeded((int)x, (int)y);
						}
					} else {
						mTouchState=TOUCH_STATE_DRAGGING;
						if (mStartTime==0)
							mStartTime = System.currentTimeMillis();
						// drag returns false when the tile cannot follow the finger; the flag asks
						// for selection mode to end on release.
						if (mainScreen.selectedTile.drag(xDiff, yDiff, x, y)) {
							mainScreen.doDragOverTiles();
							endDragRequested = false;
						} else {
							// signal that we would very like to end the current selection mode
							// due to dragging outside of the screen
							endDragRequested = true;
						}

						// Near either edge the sunken tiles scroll once at once, then the repeat
						// is rescheduled; removing it first keeps only one repeat pending.
						if (y<48*ViewGlobals.DENSITY/1.5f) {
							mainScreen.scrollSunkenTilesDown();
							removeCallbacks(mScrollerDown);
							postDelayed(mScrollerDown, 500);
							mainScreen.postInvalidate();
						} else if (y>mainScreen.getHeight()-48*ViewGlobals.DENSITY/1.5f) {
							mainScreen.scrollSunkenTilesUp();
							removeCallbacks(mScrollerUp);
							postDelayed(mScrollerUp, 500);
							mainScreen.postInvalidate();
						}
					}

					mLastMotionX = x;
					mLastMotionY = y;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mainScreen.selectedTile==null) {

					if ((mTouchState == TOUCH_STATE_DOWN) || (mTouchState == TOUCH_STATE_TAP) || (mTouchState == TOUCH_STATE_DONE_WAITING)) {
						// On page 0 with swipe access enabled, a quick rightward flick that never
						// passed the slop still opens the widgets. Velocity is in pixels per
						// second, positive to the right, and must exceed 1000.
						if ((mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_SWIPE) == Settings2.WIDGET_ACCESS_SWIPE &&
								mCurrentScreen == 0) {
							// if swipe-to-right is allowed check	
							final VelocityTracker velocityTracker = mVelocityTracker;
							velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
							final int velocityX = (int) velocityTracker.getXVelocity();

							if (velocityX > SNAP_VELOCITY) {
								startWidgets();
							} else {
								performClickOnTileOrAnything(x,y);
							}
						} else {
							performClickOnTileOrAnything(x, y);
						}

						if (mVelocityTracker != null) {
							mVelocityTracker.recycle();
							mVelocityTracker = null;
						}

					} else if (mTouchState == TOUCH_STATE_SCROLLING_X) {
						// Check fling velocity to see if we should snap to the next / prev
						// screen.
						final VelocityTracker velocityTracker = mVelocityTracker;
						velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
						final int velocityX = (int) velocityTracker.getXVelocity();
						
						// A rightward fling goes to the previous page; on page 0 with swipe access
						// it opens the widgets. A leftward fling goes to the next page, and
						// anything slower settles on the nearest page.
						if (initiatorCube==null) {
							if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
								// Fling hard enough to move left
								snapToScreen(mCurrentScreen - 1);
							} else if ((mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_SWIPE) == Settings2.WIDGET_ACCESS_SWIPE &&
									velocityX > SNAP_VELOCITY && mCurrentScreen == 0) {
								startWidgets();
							} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
								// Fling hard enough to move right
								snapToScreen(mCurrentScreen + 1);
							} else {
								snapToDestination();
							}
						} else {
							initiatorCube.finishRotation(velocityX);
						}

						if (mVelocityTracker != null) {
							mVelocityTracker.recycle();
							mVelocityTracker = null;
						}

					} else if (mTouchState == TOUCH_STATE_SCROLLING_Y) {
						final VelocityTracker velocityTracker = mVelocityTracker;
						velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
						final int velocityY = (int) velocityTracker.getYVelocity();

						IStatusbarViewProvider mcontext = (IStatusbarViewProvider) getContext();
						// Expands the system status bar through reflection on
						// StatusBarManager.expand, then shows the launcher's own bar; any failure
						// is only logged.
						if (!ViewGlobals.statusBarVisible && mcontext.getStatusbarView().getVisibility()==View.GONE && mStartMotionY<45*ViewGlobals.DENSITY/1.5f) {
							try {
								Object service = getContext().getSystemService("statusbar");
								Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
								Method expand = statusBarManager.getMethod("expand");
								expand.invoke(service);
								if (!ViewGlobals.statusBarVisible) {
									mainScreen.toggleStatusbar(true);
									mainScreen.focusHideStatusbar = true;
								} 
							} catch (Exception e) {
								Log.e("gllauncher","error expanding statusbar",e);
							}
						} else {
							// Otherwise the vertical release velocity continues as a fling of the
							// tile view.
							mainScreen.doFling(0, velocityY);
						}

						// Ads are shown again after a vertical scroll on any page other than 0.
						if (mCurrentScreen!=0) {
							((IAdProvider)getContext()).displayAdView(true);
						}

						if (mVelocityTracker != null) {
							mVelocityTracker.recycle();
							mVelocityTracker = null;
						}

					}
				} else {
					if ((mTouchState == TOUCH_STATE_DOWN) || (mTouchState == TOUCH_STATE_TAP) || (mTouchState == TOUCH_STATE_DONE_WAITING)) {

						// A tap on the unpin control removes the tile and leaves selection mode;
						// the break skips the shared cleanup, so the state is reset here.
						if (mainScreen.selectedTile.isUnpinClicked(x, y)) {
							mainScreen.unpin(mainScreen.selectedTile);
							mainScreen.endSelectionMode(mainScreen.getTiles().size());

							originalTile = null;
							mTouchState = TOUCH_STATE_REST;
							mStartTime = 0;
							break;
						} else if (mainScreen.selectedTile.isEditTileClicked(x, y)) {
							mainScreen.selectedTile.onBeginTileEdit();

							originalTile = null;
							mTouchState = TOUCH_STATE_REST;
							mStartTime = 0;
							break;
						}

						// Records the tap point on the tile view before choosing what the tap
						// does.
						mainScreen.lastTapX = x;
						mainScreen.lastTapY = y;

						BaseTile tileAt = mainScreen.findTileAtEventLocation(x, y);
						// Tapping empty space leaves selection mode, and tapping another tile
						// moves the selection to it.
						if (tileAt==null) {
							mainScreen.endSelectionMode(mainScreen.getTiles().size());
						} else {
							if (tileAt != mainScreen.selectedTile ) {
								mainScreen.doSwitchSelectedTile(tileAt);
								originalTile = tileAt;
							}
						}
					} else if (mTouchState==TOUCH_STATE_DRAGGING) {
						// If the tile view does not handle the drop, the drop point is treated
						// like a tap on a tile or on empty space. If it does, selection mode still
						// ends when the last move asked for it.
						if (!mainScreen.doEndDraggingSession(x, y)) {
							final BaseTile tileAt = mainScreen.findTileAtEventLocation(x, y);
							
							if (tileAt == null) {
								mainScreen.endSelectionMode(mainScreen.getTiles().size());
							} else {
									mainScreen.doSwitchSelectedTile(tileAt);
									originalTile = tileAt;
							}
						} else {
							if (endDragRequested) {
								mainScreen.endSelectionMode(mainScreen.getTiles().size());
							}
						}
					}
				}
				
				// Release the drag
				if (mPendingLongPress!=null) {
					getHandler().removeCallbacks(mPendingLongPress);
					mPendingLongPress = null;
				}

				mTouchState = TOUCH_STATE_REST;
				mStartTime = 0;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture settles on the nearest page.
				snapToDestination();
				mTouchState = TOUCH_STATE_REST;
				mStartTime = 0;
				if (mPendingLongPress!=null) {
					getHandler().removeCallbacks(mPendingLongPress);
					mPendingLongPress = null;
				}
				break;
		}

		return true;
	}


	/**
	 * Starts dragging once either argument's magnitude exceeds the touch slop, and records the
	 * start time.
	 */
	private void startDragIfNeeded(int dx, int dy) {
		if (Math.abs(dx)>mTouchSlop || Math.abs(dy)>mTouchSlop) {
			mTouchState=TOUCH_STATE_DRAGGING;
			mStartTime = System.currentTimeMillis();

		}
	}


	/**
	 * Picks the axis of a scroll once movement passes the slop; vertical wins only when dy is
	 * strictly larger. On page 0 a horizontal move inside the first tile column pages only if it
	 * began on a cube; otherwise the state is left as it was and later moves are checked again.
	 */
	private void startScrollIfNeeded(int dx, int dy) {
		// Scroll if the user moved far enough
		if (Math.abs(dx)>mTouchSlop || Math.abs(dy)>mTouchSlop) {
			if (Math.abs(dy)>Math.abs(dx)) {
				// scroll vertical
				mTouchState = TOUCH_STATE_SCROLLING_Y;
			} else {
				if (mCurrentScreen == 0) {
					if (mLastMotionX > (BaseTile.TILE_WIDTH+BaseTile.MARGIN*2)) {
						mTouchState = TOUCH_STATE_SCROLLING_X;
						((IAdProvider)getContext()).displayAdView(false);
					} else {
						// a horizontal swipe in the left column only counts when it started on a cube tile
						if (initiatorCube!=null) {
							mTouchState = TOUCH_STATE_SCROLLING_X;
						}
					}
				} else {
					mTouchState = TOUCH_STATE_SCROLLING_X;
					((IAdProvider)getContext()).displayAdView(false);
				}

			}
			// Once movement passes the slop, a pending long press is cancelled whether or not a
			// scroll state was chosen.
			final Handler handler = getHandler();
			// Handler should NOT be null unless someone is messing with us.
			if (handler!=null && mPendingLongPress!=null) {
				handler.removeCallbacks(mPendingLongPress);
				mPendingLongPress = null;
			}
		}
	}

	@Override 
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Visible children are placed left to right from x = 0 at their measured widths, so page i
		// starts after the widths of the pages before it.
		int childLeft = 0;
		final int count = getChildCount();

		for (int i=0; i<count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft+childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Both dimensions must be exact, since page positions are derived from fixed widths.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		}

		// The first child gets the full width, the others get the switcher's own width
		final int count = getChildCount();

		// Child 0 gets the width this view was given; every later child is measured at getMyWidth.
		for (int i = 0; i < count; i++) {
			if (i>0) {
				int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMyWidth(), MeasureSpec.EXACTLY);
				getChildAt(i).measure(childWidthMeasureSpec, heightMeasureSpec);
			} else {
				getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		// Only on the first measure, the view jumps to mCurrentScreen using the incoming width.
		if (mFirstLayout) {
			scrollTo(mCurrentScreen * width, 0);
			mFirstLayout = false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Rounds the scroll to the nearest page. With a page width of 400 and scrollX 250, (250 + 200)
	 * / 400 gives page 1.
	 */
	private void snapToDestination() {
		final int screenWidth = getMyWidth();
		final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
		snapToScreen(whichScreen);
	}

	@Override
	public void snapToScreen(int whichScreen) {
		// get the valid layout page
		if (mScroller.isFinished()) {
			whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
			mNextScreen = whichScreen;

			final int newX = whichScreen * getMyWidth();
			final int delta = newX - getScrollX();
			// Duration is 2 ms per pixel, so moving one 400 px page takes 800 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			mainScreen.beginArrowRotation(350, whichScreen);
			invalidate();
			if (Build.VERSION.SDK_INT>=11) {
				mainScreen.invalidate();
			}
		}
	}

	@Override
	public void computeScroll() {
		// Called while drawing. While the scroller runs it moves the view and wallpaper and
		// requests another frame; after it stops, the pending target is committed once.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			if (!mainScreen.staticBackground) {
				float f = (float)mScroller.getCurrX() / (SCREEN_WIDTH*2);
				if (wallpaperManager!=null) {
					wallpaperManager.setWallpaperOffsets(getWindowToken(), f, 0);
				}
			}

			postInvalidate();
			if (Build.VERSION.SDK_INT>=11) {
				mainScreen.postInvalidate();
			}
		} else if (mNextScreen != INVALID_SCREEN) {
			// Clamped again, because the child count may have changed since the snap started.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			if (mCurrentScreen!=0) {
				((IAdProvider)getContext()).displayAdView(true);
			} else {
				((IAdProvider)getContext()).displayAdView(false);
			}
			// The listener fires only after the animation finishes.
			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			}
			mNextScreen = INVALID_SCREEN;
		}
	}

	@Override
	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	@Override
	public void setCurrentScreen(int currentScreen) {
		// Jumps straight to the page without animation, without notifying the listener, and
		// without touching mNextScreen.
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		scrollTo(mCurrentScreen * getMyWidth(), 0);
		invalidate(); // Mark the view as dirty
		mainScreen.postInvalidate();
	}

	/**
	 * Registers the listener to be notified when a screen is switched.
	 * 
	 * @param onScreenSwitchListener
	 *            The listener
	 */
	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	/**
	 * Set on an intercepted down and cleared on the first move past the slop, so the long press is
	 * cancelled only once per gesture.
	 */
	private boolean mAllowLongPress = false;

	/**
	 * When true, the search hit area on page 1 is not checked.
	 */
	boolean mHideSearch;


	private void performClickOnTileOrAnything(float x, float y) {
		// Hold time from down to release, passed to the tile's single-tap handler.
		long clickDuration = System.currentTimeMillis() - mDownEventTime;
		// A click cancels any pending long press
		final Handler handler = getHandler();
		// Handler should NOT be null unless someone is messing with us.
		if (handler!=null && mPendingLongPress!=null) {
			handler.removeCallbacks(mPendingLongPress);
			mPendingLongPress = null;
		}

		// On page 0 a tapped tile takes the click; otherwise the padded arrow near the top snaps
		// to page 1, and the widget button near the bottom opens the widgets if button access is
		// enabled.
		if (getCurrentScreen()==0) {
			BaseTile tile = mainScreen.findTileAtEventLocation(x, y);
			if (tile!=null) {
				tile.onSingleTapConfirmed(mLastMotionX, mLastMotionY, clickDuration);
				return;
			} else {
				// The arrow is centred in the space right of the two tile columns and left margin;
				// each hit box is padded by 20 scaled pixels on every side.
				float tmpw = (BaseTile.LEFT_MARGIN+BaseTile.TILE_WIDTH+BaseTile.MARGIN+BaseTile.TILE_WIDTH); 
				float remainingArea = SCREEN_WIDTH - tmpw;
				float left = remainingArea / 2 + tmpw - mainScreen.arrowBitmap.getWidth()/2;

				float top = 64*ViewGlobals.DENSITY/1.5f;
				RectF arrowRc = new RectF(left, top, left+mainScreen.arrowBitmap.getWidth(), top+mainScreen.arrowBitmap.getHeight());
				arrowRc.inset(-20*ViewGlobals.DENSITY/1.5f, -20*ViewGlobals.DENSITY/1.5f);
				if (arrowRc.contains(x, y)) {
					snapToScreen(1);
				} else if ((mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_BUTTON) == Settings2.WIDGET_ACCESS_BUTTON) {
					// check for widgets activation
					arrowRc.top = (getHeight()-64*ViewGlobals.DENSITY/1.5f)-mainScreen.arrowBitmap.getHeight();
					arrowRc.left = left;
					arrowRc.right = left+mainScreen.arrowBitmap.getWidth();
					arrowRc.bottom = arrowRc.top+mainScreen.arrowBitmap.getHeight();
					arrowRc.inset(-20*ViewGlobals.DENSITY/1.5f, -20*ViewGlobals.DENSITY/1.5f);
					if (arrowRc.contains(x, y)) {
						startWidgets();
					}								 
				}
			}
		} else if (getCurrentScreen()==1) {
			float left = 69*ViewGlobals.DENSITY/1.5f/2 - mainScreen.arrowBitmap.getWidth()/2;

			float top = 64*ViewGlobals.DENSITY/1.5f;
			RectF arrowRc = new RectF(left, top, left+mainScreen.arrowBitmap.getWidth(), top+mainScreen.arrowBitmap.getHeight());
			arrowRc.inset(-20*ViewGlobals.DENSITY/1.5f, -20*ViewGlobals.DENSITY/1.5f);
			if (arrowRc.contains(x, y)) {
				((IAdProvider)getContext()).displayAdView(false);
				snapToScreen(0);
			} else {
				
				if (!mHideSearch) {
					// Reuses the padded arrow rectangle's horizontal bounds and moves it down to
					// the search field.
					arrowRc.top = 4.5f*mainScreen.arrowBitmap.getHeight()/3+top-13*ViewGlobals.DENSITY;
					arrowRc.bottom = arrowRc.top + mainScreen.arrowBitmap.getHeight() + 13*ViewGlobals.DENSITY;
					if (arrowRc.contains(x, y)) {
						((IAppSearchProvider)getContext()).onAppSearchClicked();
					}
				}

				if ((mSettings2.mWidgetAccess & Settings2.WIDGET_ACCESS_BUTTON) == Settings2.WIDGET_ACCESS_BUTTON) {
					// check for widgets activation
					arrowRc.top = (getHeight()-64*ViewGlobals.DENSITY/1.5f)-mainScreen.arrowBitmap.getHeight();
					arrowRc.left = left;
					arrowRc.right = left+mainScreen.arrowBitmap.getWidth();
					arrowRc.bottom = arrowRc.top+mainScreen.arrowBitmap.getHeight();
					arrowRc.inset(-20*ViewGlobals.DENSITY/1.5f, -20*ViewGlobals.DENSITY/1.5f);
					if (arrowRc.contains(x, y)) {
						startWidgets();
					}
				}
			}
		}

		// Release the drag
		originalTile = null;
		mTouchState = TOUCH_STATE_REST;
	}

	void startWidgets() {
		ViewGlobals.startWidgets(getContext());
	}


	/**
	 * handle long pressed for tiles
	 *
	 */
	private final class CheckForLongPress implements Runnable {
		public void run() {
			if (!mainScreen.lockLayout) {
				BaseTile tile = mainScreen.findTileAtEventLocation(mLastMotionX, mLastMotionY);
				if (tile != null) {
					if (tile == originalTile) {
						if (getCurrentScreen()==0) {
							tile.onLongPress(mLastMotionX, mLastMotionY);
							mTouchState = TOUCH_STATE_REST;// no further action needed
						}
					}
				}
			} else {
				mTouchState = TOUCH_STATE_REST;
			}
			mPendingLongPress = null;
		}
	}


	/**
	 * Runs after the tap timeout and acts only if the finger is still down without moving. Over a
	 * tile it records originalTile and, outside selection mode, schedules a long press unless one
	 * is already pending.
	 */
	private final class CheckForTap implements Runnable {
		public void run() {
			if (mTouchState == TOUCH_STATE_DOWN) {
				mTouchState = TOUCH_STATE_TAP;
				// Send a long press event if this is a tile and we know of one.
				BaseTile tile = mainScreen.findTileAtEventLocation(mLastMotionX, mLastMotionY);
				if (tile != null) {
					originalTile = tile;
					if ((mainScreen.selectedTile == null) && (mPendingLongPress==null)) { // schedule a long press for the tile
						mPendingLongPress = new CheckForLongPress();
						postDelayed(mPendingLongPress, ViewConfiguration.getLongPressTimeout());					
					}

				} else {
					// Make sure we don't receive a long press on empty tiles
					mTouchState = TOUCH_STATE_DONE_WAITING;
					originalTile = null;					
				}
			}
		}
	}

	/**
	 * Page width is derived from tile metrics rather than the view's measured width: two tile
	 * widths plus the left margin and one margin.
	 */
	public int getMyWidth() {
		final int w = BaseTile.TILE_WIDTH*2+BaseTile.LEFT_MARGIN+BaseTile.MARGIN;
		return w;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Pages other than 0 never intercept, so their children receive touches directly.
		if (mainScreen==null)
			return false;
		if (mCurrentScreen != 0)
			return false;
		
		// In selection mode or while the tile view is still scrolling, every event is taken so
		// onTouchEvent handles it.
		if (mainScreen.selectedTile!=null)
			return true;
				
		if (!mainScreen.isScrollFinished()) {
			return true;
		}

		final int action = ev.getAction();

		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
			
				mLastMotionX = x;
				mLastMotionY = y;
				originalTile = mainScreen.findTileAtEventLocation(x, y);
				mAllowLongPress = true;

				mTouchState = mainScreen.isScrollFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING_Y;
				
				if (mPendingLongPress==null) {
					mPendingLongPress = new CheckForLongPress();
					// The long press is delayed by the tap timeout plus the long-press timeout,
					// measured from this down.
					getHandler().postDelayed(mPendingLongPress, ViewConfiguration.getLongPressTimeout()+ViewConfiguration.getTapTimeout());
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				mTouchState = TOUCH_STATE_REST;
				if (mPendingLongPress!=null) {
					getHandler().removeCallbacks(mPendingLongPress);
					mPendingLongPress = null;
					
					// A release before the long press fires also cancels any long press the
					// current page's child scheduled.
					final View currentScreen = getChildAt(mCurrentScreen);
					currentScreen.cancelLongPress();
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				final int yDiff = (int) Math.abs(y - mLastMotionY);

				final int touchSlop = mTouchSlop;

				boolean xMoved = xDiff > touchSlop;

				boolean yMoved = yDiff > touchSlop;

				if (xMoved || yMoved) {
					// Horizontal movement past the slop takes priority over vertical when both are
					// exceeded.
					if (xMoved) {
						// Scroll if the user moved far enough along the X axis
						mTouchState = TOUCH_STATE_SCROLLING_X;
					} else {
						mTouchState = TOUCH_STATE_SCROLLING_Y;
					}

					if (mAllowLongPress) {
						mAllowLongPress = false;
						// Try canceling the long press. It could also have been scheduled
						// by a distant descendant, so use the mAllowLongPress flag to block
						// everything
						final View currentScreen = getChildAt(mCurrentScreen);
						currentScreen.cancelLongPress();
						getHandler().removeCallbacks(mPendingLongPress);
						mPendingLongPress = null;
					}
				}
				break;
			}
		}

		// Any non-rest state means the gesture is taken from the children.
		return mTouchState != TOUCH_STATE_REST;
	}


	@Override
	public void snapToHome()
	{
		((IAdProvider)getContext()).displayAdView(false);
		// Hides the ad view and animates back to page 0.
		snapToScreen(0);
	}


	/**
	 * Listener for the event that the ViewSwitcher switched to a view
	 * (according to {@link RealViewSwitcher#snapToScreen(int)}.
	 * 
	 *
	 */
	public interface OnScreenSwitchListener {
		/**
		 * Notifies listeners about the new screen. Runs after the animation completed.
		 * 
		 * @param screen The new screen index.
		 */
		void onScreenSwitched(int screen);
	}

	@Override
	public void updateSettings(Settings1 settings, Settings2 set2) {
		// The new settings take effect on the next tap or release.
		mHideSearch = settings.hideSearch;
		mSettings2 = set2;
	}	


}
