/*
 * Lays its children out side by side, each exactly as wide as the view, and draws only the child
 * at mCurrentTab, so the horizontal scroll offset decides which page is shown and where it sits.
 * The resting offset for tab n is n * mWidth. mWidth is refreshed in onMeasure, onSizeChanged and
 * onLayout, and each of these re-applies that offset at once. snapToTab either jumps to the new
 * offset or animates one page width into it through mScroller. computeScroll then feeds each
 * animation frame into the real scroll position.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public class WPPivotView extends ViewGroup 
{
	private static final String TAG = WPPivotView.class.getSimpleName();
    private static boolean mIsVerbose = 
            Log.isLoggable(TAG, Log.VERBOSE);
    
    public static final int IN_RIGHT = 1;
    public static final int IN_LEFT = 2;
    
	private int mCurrentTab = 0;
	
	public static final int mTranslateDuration = 250;
	
	// The width of each view.
	private int mWidth = 0;
	
	private Scroller mScroller;
	
	// The current child view.
	private View mCurrentTabView;
	
	public WPPivotView(Context context) 
	{ super(context); init(); }
	
	public WPPivotView(Context context, AttributeSet attrs) 
	{ super(context, attrs); init(); }
	
	public WPPivotView(Context context, AttributeSet attrs, int defStyle) 
	{ super(context, attrs, defStyle); init(); }
	
	private void init()
	{
		mScroller = new Scroller(getContext(), 
				new DecelerateInterpolator(0.4F));
	}
	
	@Override
	protected void dispatchDraw(Canvas c)
	{
		View child = getChildAt(mCurrentTab);
		if(child == null)
			return;
		
		drawChild(c, child, getDrawingTime());
	}
	
	public void setCurrentTab(int index)
	{ mCurrentTab = index; }
	
	public int getCurrentTab()
	{ return mCurrentTab; }
	
	public View getCurrentTabView()
	{ return mCurrentTabView; }
	
    @Override
    public void computeScroll()
    {
        if(mScroller.computeScrollOffset())
        {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        
        super.computeScroll();
    }
    
    /**
     * Passing -1 as the duration selects mTranslateDuration (250 ms).
     */
    public void snapToTab(int newTab)
    { snapToTab(newTab, -1, IN_LEFT); }
    
    public void snapToTab(int newTab, int duration)
    { snapToTab(newTab, duration, IN_LEFT); }
    
    /**
     * Unlike View.scrollTo(x, y), this overload animates from the current offset to destinationX
     * through mScroller.
     */
    public void scrollTo(int destinationX)
    {
        mScroller.startScroll(getScrollX(), 0, 
                destinationX - getScrollX(), 0);
        postInvalidate();
    }
	
	public Scroller getScroller()
	{ return mScroller; }
    
    public synchronized void snapToTab(int newTab, int duration, int dir)
    {
        if(!mScroller.isFinished())
        { mScroller.abortAnimation(); }
        
    	// Snapping to the current tab only re-centres it, animated. When mWidth is still 0 the
    	// view has not been measured, so nothing moves.
    	if(mCurrentTab == newTab)
    	{
        	if(mWidth != 0)
        		scrollTo(mCurrentTab * mWidth);
    		return;
    	}
    	
    	int childCount = getChildCount();
		if(newTab > childCount || newTab < 0)
			return;
    	
    	if(mIsVerbose)
    		Log.v(TAG, "Snapping pivot content view to (" + newTab + ")");
    	
    	mCurrentTab = newTab;
    	mCurrentTabView = getChildAt(mCurrentTab);
        		
    	// A zero duration jumps at once with the two-argument View.scrollTo. A negative duration
    	// falls back to mTranslateDuration.
    	if(duration == 0)
    	{
        	if(mWidth != 0)
        		scrollTo(mCurrentTab * mWidth, 0);
    	}
    	else if(dir == IN_RIGHT)
    	{
    	    // The animation starts one page to the right of the target and moves back by one
    	    // width. For example, with mWidth 480 and newTab 2 it runs from 1440 to 960. Only the
    	    // new tab is drawn, so that child alone appears to slide.
    	    mScroller.startScroll((mCurrentTab + 1) * mWidth, 0, -mWidth, 0, 
    	            duration >= 0 ? duration : mTranslateDuration);
    	    postInvalidate();
    	}
    	else if(dir == IN_LEFT)
    	{
            // The mirror case starts one page to the left. With mWidth 480 and newTab 2 it runs
            // from 480 to 960.
            mScroller.startScroll((mCurrentTab - 1) * mWidth, 0, mWidth, 0, 
                    duration >= 0 ? duration : mTranslateDuration);
            postInvalidate();
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	mWidth = MeasureSpec.getSize(widthMeasureSpec);
    	
        int count = getChildCount();
        
        // Every child gets the parent's own specs, so each one measures to the same width as the
        // pivot.
        for(int i = 0; i < count; i++)
        	getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        
        // Set the child variable.
        mCurrentTabView = getChildAt(mCurrentTab);
        scrollTo(mCurrentTab * mWidth, 0);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    { 
    	super.onSizeChanged(w, h, oldw, oldh); 
    	
    	mWidth = w;
        scrollTo(mCurrentTab * mWidth, 0);
    }
        
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int count = getChildCount();
        // The cursor x position.
        int left = 0;
        
        mWidth = getMeasuredWidth();
        
        for(int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            
            // GONE children take no slot, so every later child moves one width to the left of
            // index * mWidth.
            if(child.getVisibility() != GONE)
            {
                child.layout(left, 0, left + mWidth, 
                        child.getMeasuredHeight());
                left += mWidth;                
            }
        }
        
    	scrollTo(mCurrentTab * mWidth, 0);
    }
}
