/*
 * Shows one page at a time from a caller-supplied list of views, lets the user swipe between them
 * with wrap-around, and keeps a PivotTitleControl header scrolling in step. onInterceptTouchEvent
 * and onTouchEvent sort each gesture into horizontal or vertical. Horizontal drags scroll this
 * group, and the title by a scaled amount. On release, fling speed or drag distance picks the
 * previous, next or same page. snapToScreen then slides the current page out, swaps the child in a
 * delayed runnable and slides the new page in, and computeScroll commits the index once that
 * second scroll ends. setViews, setTitleControl and setCurrentView must run before any touch or
 * goToPage, since those paths dereference the list and the title control.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import java.util.ArrayList;

public class PivotContainer extends ViewGroup {
  /**
   * Index into views of the page on screen; after a snap it is changed only in computeScroll, once
   * the slide-in has finished.
   */
  private int mCurrentScreen;
  /**
   * Target index during the slide-in phase, otherwise INVALID_SCREEN; computeScroll uses it to
   * tell the slide-in from the slide-out.
   */
  private int mNextScreen;
  /**
   * Animation screen set time constant.
   */
  public static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;
  private static final int INVALID_SCREEN = -1;
  /**
   * Fling threshold in density-independent pixels per second; init scales it, e.g. 600 × density
   * 2.0 = 1200 px/s.
   */
  private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;  
  private Scroller mScroller;
  private boolean mFirstLayout = true;
  /**
   * Every touch and snap path calls into this header, so it must be set before the first event.
   */
  private PivotTitleControl mTitleControl;
  /**
   * Distance to drag before we should start the views
   */
  private static final int FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE = 8;
  /**
   * Horizontal velocity to set the views off even if the fraction on the
   * screen has not been covered.
   */
  private int mDensityAdjustedSnapVelocity;
  public static final float ITEM_WIDTH=300f;
  
  public PivotContainer(Context context) {
    super(context);
    init(context);
  }

  public PivotContainer(Context context, AttributeSet ss) {
    super(context, ss);
    init(context);
  }

  private void init(Context context) {
    mScroller = new Scroller(context);
    currentView = null;
    mSnapping = false;
    
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getMetrics(metrics);
    // Converts the fling threshold to physical pixels so a flick needs the same physical speed on
    // any screen density.
    mDensityAdjustedSnapVelocity = (int) (metrics.density * SNAP_VELOCITY_DIP_PER_SECOND);

    final ViewConfiguration configuration = ViewConfiguration.get(getContext());
    // Moves shorter than this many pixels count as taps, not drags, in both touch handlers.
    mTouchSlop = configuration.getScaledTouchSlop();
    mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
  }

  private ArrayList<View> views;
  private View currentView;
  private boolean mSnapping;

  /**
   * Stores the caller's list; fling and snap index arithmetic wraps around its current size.
   */
  public void setViews(ArrayList<View> views) {
    this.views = views;
  }

  /**
   * Adds page i as a child and records it as current without animating; the view must not already
   * have a parent or addView throws.
   */
  public void setCurrentView(int i) {
    mCurrentScreen = i;
    mNextScreen = INVALID_SCREEN;
    
    currentView = views.get(i);
    addView(views.get(i));
    Log.i("gllauncher", "mCurrentScreen = " + i);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Lays visible children end to end from x = 0 at their measured widths; GONE children take no
    // space.
    int childLeft = 0;
    final int count = getChildCount();
    
    for (int i = 0; i < count; i++) {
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
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // Both dimensions must be EXACTLY because each child is measured with the same specs, making
    // every page exactly this container's size.
    if (widthMode != MeasureSpec.EXACTLY) {
      throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
    }

    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    if (heightMode != MeasureSpec.EXACTLY) {
      throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
    }

    // The children are given the same width and height as the workspace
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
    }

    // Scroll position is reset to the origin only on the first measure pass.
    if (mFirstLayout) {
      scrollTo(0, 0);
      mFirstLayout = false;
    }
  }
  
  private static final int TOUCH_STATE_REST = 0;
  private static final int VELOCITY_UNIT_PIXELS_PER_SECOND = 1000;
  private static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
  /**
   * Once a gesture is classed as vertical, this group stops intercepting it until the next
   * ACTION_DOWN, so children keep vertical scrolling.
   */
  private static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;

  private VelocityTracker mVelocityTracker;
  private float mLastMotionX,mLastMotionY;
  
  private int mTouchSlop;
  private int mMaximumVelocity;
  
  /**
   * Shared by onInterceptTouchEvent and onTouchEvent; ACTION_DOWN, ACTION_UP and ACTION_CANCEL
   * reset it.
   */
  private int mTouchState = TOUCH_STATE_REST;
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
      /*
       * We want to intercept MotionEvents when the user is performing the kind of gestures that
       * will cause scrolling: swipes left and right.
       * 
       * We return true from this message if the event type is MotionEvent.ACTION_MOVE and the user
       * has already swiped far enough from where they first pressed their finger to the screen
       * for us to decide that they are scrolling (as opposed to tapping).
       */
      final int action = ev.getAction();
      boolean intercept = false;
      switch (action) {
          case MotionEvent.ACTION_MOVE:
              // After a drag is classed horizontal, every later move is intercepted, so this group
              // takes over from the child.
              if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
                  intercept = true;
              } else if(mTouchState==TOUCH_STATE_VERTICAL_SCROLLING){
                intercept = false;
              } else {
                // Compares against the ACTION_DOWN point; e.g. with a 16 px slop, a 20 px
                // horizontal and 5 px vertical move gives horizontal scrolling.
                final float x = ev.getX();
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                boolean xMoved = xDiff > mTouchSlop;

                if (xMoved) {
                  mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                  mLastMotionX = x;
                }
                
                final float y = ev.getY();
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                boolean yMoved = yDiff > mTouchSlop;

                // The vertical check runs after the horizontal one, so if both exceed the slop in
                // the same event, vertical wins.
                if (yMoved) {
                  mTouchState = TOUCH_STATE_VERTICAL_SCROLLING;
                }

              }
              break;

          case MotionEvent.ACTION_DOWN:
            // Records the gesture start for both axes; the slop checks above measure from here.
            mLastMotionY = ev.getY();
            final float x = ev.getX();
            mLastMotionX = x;
              mTouchState = TOUCH_STATE_REST;
              break;

          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
              mTouchState = TOUCH_STATE_REST;
              break;
      }

      return intercept;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is obtained lazily and released only after an ACTION_UP that ends a
        // horizontal drag.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                /*
                 * If being flinged and user touches, stop the fling. isFinished
                 * will be false if being flinged.
                 */
                if (!mScroller.isFinished()) {
                    // A touch during a snap stops both the page and title animations where they
                    // are.
                    mScroller.abortAnimation();
                    mTitleControl.abort();
                }

                // Remember where the motion event started
                mLastMotionX = x;
                // The gesture counts as horizontal from the start only if the scroller is still
                // running here.
                if (mScroller.isFinished()) {
                    mTouchState = TOUCH_STATE_REST;
                } else {
                    mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once scrolling, mLastMotionX moves with every event, so later slop checks
                // compare against the previous event, not the start.
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                boolean xMoved = xDiff > mTouchSlop;

                if (xMoved) {
                    // Scroll if the user moved far enough along the X axis
                    mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
                }

                if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
                    // Scroll to follow the motion event
                    final int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;
                    final int scrollX=getScrollX();
                    if (deltaX < 0) {
                        scrollBy(deltaX, 0);
                        
                        int prevWidth = mTitleControl.getPreviousScrollWidth();
                        // Title moves by the previous title's scroll width over the container
                        // width, e.g. 180 / 720 = 0.25, so a 20 px drag moves it 5 px.
                        float scale = (float)prevWidth / (float)getWidth();
                        mTitleControl.scrollBy((int)(deltaX*scale), 0);
                    } else if (deltaX > 0) {
                      // Forward scrolling is capped at the last child's right edge, e.g. right 720
                      // and scrollX 700 allow at most 20 px more.
                      final int availableToScroll = getChildAt(getChildCount()-1).getRight()
                            - scrollX;
                      if (availableToScroll > 0) {
                        scrollBy(Math.min(availableToScroll, deltaX), 0);
                        int thisWidth = mTitleControl.getCurrentScrollWidth();
                        float scale = (float)thisWidth / (float)getWidth();
                        mTitleControl.scrollBy((int)(Math.min(availableToScroll, deltaX)*scale), 0);
                      }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
                    // Release the drag
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Pixels per second, capped at the system's maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(VELOCITY_UNIT_PIXELS_PER_SECOND,
                            mMaximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    // A fast rightward fling goes to the previous page, wrapping from 0 to the
                    // last index; a fast leftward one goes to the next, wrapping from the last to
                    // 0.
                    if (velocityX > mDensityAdjustedSnapVelocity) {
                        // Fling hard enough to move left
                        int whichScreen=mCurrentScreen-1;
                        if(whichScreen<0) {
                          whichScreen=views.size()-1;
                        }
                        snapToScreen(whichScreen,-1);
                    } else if (velocityX < -mDensityAdjustedSnapVelocity) {
                        // Fling hard enough to move right
                        int whichScreen=mCurrentScreen+1;
                        if(whichScreen>=views.size()) {
                          whichScreen=0;
                        }
                        snapToScreen(whichScreen,1);
                    } else {
                        // A slow release decides by how far the page was dragged.
                        snapToDestination();
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                // Every ACTION_UP ends the gesture, whether or not a snap started.
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
        }

        // Always consumed so the rest of the gesture keeps arriving here.
        return true;
    }
  
  /**
   * Scrolls the pages and the title control together by the given amount.
   */
  public void titleScrolls(float deltaX) {
    // Same scrolling as the ACTION_MOVE branch but driven by the given delta: negative values
    // scroll back with the previous title's scale, and positive ones scroll forward up to the last
    // child's right edge with the current title's scale.
    final int scrollX=getScrollX();
    if (deltaX < 0) {
      scrollBy((int)deltaX, 0);
      
      int prevWidth = mTitleControl.getPreviousScrollWidth();
      float scale = (float)prevWidth / (float)getWidth();
      mTitleControl.scrollBy((int)(deltaX*scale), 0);
    } else if (deltaX > 0) {
      final int availableToScroll = getChildAt(getChildCount()-1).getRight()
            - scrollX;
      if (availableToScroll > 0) {
        scrollBy(Math.min(availableToScroll, (int)deltaX), 0);
        int thisWidth = mTitleControl.getCurrentScrollWidth();
        float scale = (float)thisWidth / (float)getWidth();
        mTitleControl.scrollBy((int)(Math.min(availableToScroll, deltaX)*scale), 0);
      }
    }
}
  
  @Override
  public void computeScroll() {
      // While the scroller runs, each frame follows it and posts another invalidate.
      if (mScroller.computeScrollOffset()) {
          scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
          postInvalidate();
      } else if (mNextScreen != INVALID_SCREEN) {
        scrollTo(0,0);
        mCurrentScreen=Math.max(0, Math.min(mNextScreen, views.size()-1));
        Log.i("gllauncher", "computeScroll() -> "+mCurrentScreen);
        mSnapping=false;
        mNextScreen = INVALID_SCREEN;
      }
  }
  
  public void setTitleControl(PivotTitleControl control) {
    mTitleControl = control;
  }
  
  private void snapToScreen(int whichScreen,int direction) {
    // A duration of −1 selects the 500 ms default.
    snapToScreen(whichScreen, -1,direction);
  }
  /**
   * Animate the pages to page snap, together with the title control.
   * 
   * @param whichScreen The index of the screen to snap to.
   * @param duration The duration of the animation. Specify zero (or less) for a reasonable
   * default.
   * @param direction Positive to move forward, otherwise backward.
   */
  private void snapToScreen(final int whichScreen, int duration,final int direction) {
    // Any value of zero or below is replaced by the 500 ms default.
    duration = duration <= 0 ? ANIMATION_SCREEN_SET_DURATION_MILLIS : duration;
    final int width = getWidth();
    float mult=1f;
    if(direction>0) {
      mNextScreen = INVALID_SCREEN;
      int delta = width - getScrollX();
      // Scales the duration by the distance left; e.g. width 720 and scrollX 180 forward give
      // delta 540 and mult 0.75, so 375 ms, while backward gives −900 and mult 1.25; a zero width
      // gives mult 0 and an instant slide.
      mult = width == 0 ? 0f : Math.abs((float) delta / width);
      mScroller.startScroll(getScrollX(), 0, width - getScrollX(),
          0, (int)(duration*mult));
      invalidate();
    } else {
      // Cleared before the slide-out so that computeScroll does not commit anything when this
      // first scroll ends.
      mNextScreen = INVALID_SCREEN;
      int delta = -width - getScrollX();
      mult = width == 0 ? 0f : Math.abs((float) delta / width);
      mScroller.startScroll(getScrollX(), 0, -width - getScrollX(),
          0, (int)(duration*mult));
      invalidate();
    }

    // The title gets the slide-out time plus a full 500 ms, e.g. 375 + 500 = 875 ms, covering both
    // the out and in phases.
    mTitleControl.snapToTitle(whichScreen,direction, (int)(duration*mult+ANIMATION_SCREEN_SET_DURATION_MILLIS));
    
    // Once the current page has slid out, swap in the target page and slide it in.
    postDelayed(new Runnable() {
      public void run() {

        // Runs once the slide-out time has passed; the old page is removed before the target is
        // added, so only one page is a child afterwards.
        removeView(currentView);
        currentView = views.get(whichScreen);
        addView(currentView);
        
        Log.i("gllauncher", "swappaging from screen " + mCurrentScreen + " to " + whichScreen);

        mNextScreen = Math.max(0, Math.min(whichScreen, views.size() - 1));
        // If the target equals the current page, the same page scrolls back from wherever it went
        // out and the title returns to 0.
        if(mNextScreen==mCurrentScreen) {
          mScroller.startScroll(getScrollX(), 0, -getScrollX(),
              0, ANIMATION_SCREEN_SET_DURATION_MILLIS);
          mTitleControl.resetBack();
        } else {
          // A new page starts on the opposite side to the old page's exit: forward starts at
          // scrollX −width, entering from the right; backward starts at +width, entering from the
          // left.
          if(direction>0)
            mScroller.startScroll(-getWidth(), 0, getWidth(),
                0, ANIMATION_SCREEN_SET_DURATION_MILLIS);
          else
            mScroller.startScroll(getWidth(), 0, -getWidth(),
                0, ANIMATION_SCREEN_SET_DURATION_MILLIS);
        }
        
        invalidate();
      }
    }, (int)(duration*mult));
  }
  
  /**
   * Each page rests at scrollX 0, so the scroll offset here is the drag distance since the page
   * settled.
   */
  private void snapToDestination() {
    final int screenWidth = getWidth();
    final int scrollX = getScrollX();
    int whichScreen = mCurrentScreen;
    int deltaX = scrollX ;
    Log.i("gllauncher", "SNAP:"+deltaX);
    // The threshold is an eighth of the width, e.g. 90 px on 720: a −100 drag goes back a page,
    // wrapping to the last index.
    if (deltaX < 0 && screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE < -deltaX) {
        // Dragged far enough to move to the previous page.
          whichScreen--;
          if(whichScreen<0) {
            whichScreen=views.size()-1;
          }
    } else if (deltaX > 0 && screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE < deltaX) {
      // Dragged far enough to move to the next page.
      Log.i("gllauncher", "which="+whichScreen);
      whichScreen++;
      if(whichScreen>=views.size()) {
        whichScreen=0;
      }
    }
    // A drag under the threshold keeps the same index but still runs the full out-and-back
    // sequence, in direction 1 when the offset is zero.
    snapToScreen(whichScreen, deltaX >= 0 ? 1 : -1);
  }

  public void goToPage(int page) {
    // Ignored while a previous goToPage snap is running; computeScroll clears the flag when that
    // snap commits.
    if(!mSnapping) {
      snapToScreen(page, 250,1);
      mSnapping=true;
    }
  }

  public int getCurrentScreenIndex() {
    // During a snap this is still the old page until computeScroll commits the new one.
    return mCurrentScreen;
  }
}
