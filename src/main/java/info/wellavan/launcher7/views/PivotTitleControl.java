/*
 * Draws a row of page titles that starts one title left of the current page and wraps around the
 * array, painting the current or snap-target title white and the rest grey. PivotContainer drives
 * its horizontal scroll: drags use scrollBy with the widths from getCurrentScrollWidth and
 * getPreviousScrollWidth. A snap uses snapToTitle, after which computeScroll resets the scroll and
 * makes the target current. Confirmed taps on a title call goToPage on the container, and other
 * touches go to the container's onTouchEvent. setContainer must therefore run before touches
 * arrive, and titles must be non-empty before drawing.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class PivotTitleControl extends View implements View.OnTouchListener {
  /**
   * Size in dp; init multiplies it by density, and it also serves as the text baseline.
   */
  private static float TEXT_SIZE=42.0f;
  
  private Paint mPaint;
  private float mDensity;
  private String[] titles;
  private int mCurrent;
  /**
   * Scratch rectangle reused by draw, calcBoundsFor and the width getters; each reads it right
   * after filling it.
   */
  private Rect bounds=new Rect();
  private Scroller mScroller;
  
  public PivotTitleControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public PivotTitleControl(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    mDensity = context.getResources().getDisplayMetrics().density;
    titles=new String[]{};
    mCurrent=0;
    mPaint=new Paint();
    mPaint.setTextSize(TEXT_SIZE*mDensity);
    mPaint.setSubpixelText(true);
    mPaint.setAntiAlias(true);
    setOnTouchListener(this);
    mScroller=new Scroller(context);
    mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean handled=false;
        int x = 0;
        Rect myRc=new Rect();
        
        // Lays out hit boxes from x = 0 starting at the current title, each text width plus 8 dp
        // wide and (4 + 42) dp tall, stepping by width plus 16 dp, and stops after one full lap; a
        // tap on the current title returns false.
        for(int i=mCurrent;;) {
            calcBoundsFor(i);
            myRc.left=x;
            myRc.top=0;
            myRc.right=x+bounds.width()+(int)(8*mDensity);
            myRc.bottom=(int)((4f+TEXT_SIZE)*mDensity);
            if(myRc.contains((int)e.getX(), (int)e.getY())) {
              if(i!=mCurrent) {
                selectTitle(i);
                handled=true;
              }
              break;
            }
           
            x+=(int)(bounds.width()+16*mDensity);

            i++;
            if(i>=titles.length) {
              i=0;
            }
            if(i==mCurrent) break;
        }
        return handled;
      }
  }, getHandler());
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
             
    int x = 0;
    // The previous title goes left of the origin at −(width + 16 dp), so it shows only when the
    // strip is scrolled back; e.g. titles A, B, C with B current draw C off left, then B, C, A.
    int idx = mCurrent - 1;
    if (idx < 0)
      idx = titles.length - 1;
    mPaint.getTextBounds(titles[idx], 0, titles[idx].length(), bounds);
    x -= bounds.width() + (int)(16 * mDensity);
    
    canvas.drawText(titles[idx], x, TEXT_SIZE * mDensity, mPaint);
    x += (int) (bounds.width() + 16 * mDensity);
    
    for (int i = mCurrent;;) {
      // During a snap the target is highlighted in white, not the current title.
      if(targetTitle!=-1) {
        if(i==targetTitle)
          mPaint.setColor(Color.WHITE);
        else
          mPaint.setColor(0xff888888);
      } else {
        if(i==mCurrent)
          mPaint.setColor(Color.WHITE);
        else
          mPaint.setColor(0xff888888);
      }
      mPaint.getTextBounds(titles[i], 0, titles[i].length(), bounds);
      canvas.drawText(titles[i], x, TEXT_SIZE * mDensity, mPaint);
      
      x+=(int)(bounds.width()+16*mDensity);
      i++;
      if(i>=titles.length) {
        i=0;
      }
      if(i==mCurrent) break;
    }
    
  } 
  
  private GestureDetector mDetector;
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Events the detector reports as handled are not forwarded; all others go to the container, so
    // drags on the strip move the pages too.
    if(mDetector.onTouchEvent(event)) {
        return false;
    }
    mContainer.onTouchEvent(event);
    return true;
  }

  public String[] getTitles() {
    return titles;
  }

  public void setTitles(String[] titles) {
    this.titles = titles;
  }

  public void setActivePage(int page) {
    mCurrent=page;
  }

  public void calcBoundsFor(int idx) {
    mPaint.getTextBounds(titles[idx], 0, titles[idx].length(), bounds);
  }

  public int getCurrentScrollWidth() {
    calcBoundsFor(mCurrent);
    // Text width plus 16 dp, since 32 × 0.5 = 16; e.g. a 200 px title at density 2 gives 232.
    return (int)(bounds.width()+32f*mDensity*0.5f);
  }
  
  public int getPreviousScrollWidth() {
    int idx = mCurrent - 1;
    if (idx < 0)
      idx = titles.length - 1;
    calcBoundsFor(idx);
    return (int)(bounds.width()+32f*mDensity*0.5f);
  }

  private int targetTitle=-1;

  public void snapToTitle(int whichScreen, int direction, int duration) {
    // computeScroll makes this index current once the scroll completes, so the strip then redraws
    // with it first.
    targetTitle=whichScreen;
    int dx=getScrollX();
    int w;
    // Forward scrolls to plus the current title's width, and backward to minus the previous
    // title's width, from the present scroll position.
    if(direction>0) {
      w=getCurrentScrollWidth();
      dx=w-dx;
    } else {
      w=getPreviousScrollWidth();
      dx=-w-dx;
    }
    Log.i("gllauncher","scrollw="+w+" "+getScrollX()+" delta "+dx);
    mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
    invalidate();
  }

  @Override
  public void computeScroll() {
      if (mScroller.computeScrollOffset()) {
          scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
          postInvalidate();
      } else if(targetTitle!=-1) {
        // Returns to 0 and promotes the target, so the redrawn strip lines up with the new order.
        scrollTo(0,0);
        mCurrent=targetTitle;
        targetTitle=-1;
        invalidate();
      }
  }

  public void abort() {
    mScroller.abortAnimation();
  }

  public void resetBack() {
    // Returns the scroll to 0 over 500 ms; targetTitle stays set, so computeScroll still commits
    // it, which the container calls only when target and current match.
    mScroller.startScroll(getScrollX(), 0, -getScrollX(),
        0, PivotContainer.ANIMATION_SCREEN_SET_DURATION_MILLIS);
    invalidate();
  }

  public void setFont(Typeface robotoLight) {
    mPaint.setTypeface(robotoLight);
  }

  private PivotContainer mContainer;

  public void setContainer(PivotContainer pivotContainer) {
    mContainer=pivotContainer;
  }

  private void selectTitle(int i) {
    mContainer.goToPage(i);
  }
}
