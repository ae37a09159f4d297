package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.taltelio.android.wp7ui.WPTheme;

public class WPPivotHeader extends FrameLayout implements View.OnClickListener
{
	private static final String TAG = WPPivotHeader.class.getSimpleName();
    /**
     * Read once when the class loads, so later changes to the log level are not picked up.
     */
    private static boolean mIsVerbose = 
            Log.isLoggable(TAG, Log.VERBOSE);
	
	// Duration of the fade animations.
	public static final int mFadeDuration = 300;
		
	private WPTextView mMiddleView;
	private WPTextView mPrevView;
	private WPTextView mNextView;
	
	// The index of the current pivot header.
	private int mCurrentTab = 0;
	/**
	 * Set when snapToTab starts a snap. computeScroll clears it after the scroller finishes and
	 * requests one layout so onLayout re-centres on the middle view.
	 */
	private boolean mSnapping;
	
	// Titles to be displayed as the pivot header.
	private String[] mTitles;
	
	// Look and feel constants:
	public static final int TEXT_SIZE = 24;
	public static final int TEXT_UNITS = TypedValue.COMPLEX_UNIT_PT;
		
	private FadeOutListener mFadeListener;
	private OnHeaderClickListener mHeaderListener;
	
	public static interface OnHeaderClickListener
	{ public void onHeaderClicked(int tab); }
	
	public void setOnHeaderClickListener(OnHeaderClickListener listener)
	{ mHeaderListener = listener; }
	
	// Scrolls the header titles.
	private Scroller mScroller;	
	
	/**
	 * A single fade-in instance is shared by every header and every title view, so changing it
	 * affects all of them.
	 */
	private static final AlphaAnimation mFadeIn = 
			new AlphaAnimation(0F, 1F);
	
	static {
		mFadeIn.setDuration(mFadeDuration);
		mFadeIn.setInterpolator(new AccelerateInterpolator());
	}
	
	public WPPivotHeader(Context context) 
	{ super(context); init(); }
	
	public WPPivotHeader(Context context, AttributeSet attrs)
	{ super(context, attrs); init(); }
		
	// Common initialization code for constructors.
	private void init()
	{
		// Create the scroller with a custom interpolator value.
		mScroller = new Scroller(getContext(), 
				new DecelerateInterpolator(0.4F));
		
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}
	
	@Override
	public void onClick(View v) {
		// Find the clicked header.
		final int count = getChildCount();
		for(int i = 0; i < count; i++)
		{
			// The middle view sits at child index mTitles.length. Clicks on it never reach the
			// listener; any other title reports the title index stored in its tag.
			WPTextView child = (WPTextView) getChildAt(i);
			
			// If we clicked the header at the specified index.
			if(child.equals(v))
			{
				// Do not trigger if we clicked the middlebar.
				if(!(i == mTitles.length) && mHeaderListener != null)
					mHeaderListener.onHeaderClicked((Integer) child.getTag());
			}
		}
	}
	
	@Override
    public void computeScroll()
    {
        // Each frame moves to the scroller's current offset and schedules the next one until the
        // scroll ends.
        if(mScroller.computeScrollOffset())
        {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
        else if(mScroller.isFinished() && mSnapping)
        {
            requestLayout(); mSnapping = false;
        }
        super.computeScroll();
    }
	
	public Scroller getScroller()
	{ return mScroller; }
	
	/**
	 * Animated scroll to an absolute x, unlike the two-argument View.scrollTo, which jumps at
	 * once.
	 */
	public void scrollTo(int destinationX)
	{
	    mScroller.startScroll(getScrollX(), 0, 
	            destinationX - getScrollX(), 0);
	    postInvalidate();
	}
	
	private WPTextView makeTitleView(int index)
	{
		WPTextView text = new WPTextView(getContext());
		text.setTextSize(TEXT_UNITS, TEXT_SIZE);
		text.setPadding(0, 0, 18, 0);
		
		text.setTextColor(WPTheme.isDark() ?
				WPTheme.pivotDark : WPTheme.pivotLight);
		text.setFont(-5937);
		// The tag carries the title index. onClick, scrollLeft and scrollRight read it back as an
		// Integer.
		text.setTag(new Integer(index));
		text.setText(mTitles[index]);
		text.setOnClickListener(this);
		
		return text;
	}
	
	public WPTextView getCurrentTitle()
	{ return mMiddleView; }
	
	public WPTextView getPrevView()
	{ return mPrevView; }
	
	public WPTextView getNextView()
	{ return mNextView; }
	
	/**
	 * Titles must be non-null and non-empty. Two copies are added so the ring holds 2n children,
	 * and the middle child at index n holds title 0.
	 */
	public void setTitles(String[] titles)
	{
		// Set the titles and remove all title views.
		mTitles = titles;
		removeAllViews();
		
		// Add left and right text views.
    	for(int i = 0; i < 2; i++)
    	{
	    	for(int j = 0; j < mTitles.length; j++)
	    	{ 
	    	    WPTextView c = makeTitleView(j);
	    	    addView(c);
	    	}
    	}
    	
    	// Set the middle view to be active.
    	snapToMiddleView();
	}
	
    public synchronized void snapToTab(int newTab, int scrollAmt, int dir)
    {
        // Don't snap to a tab that does not exist.
        if(newTab > mTitles.length || newTab < 0)
        	return;
        
        // Finish any previous scrolling.
    	if(!mScroller.isFinished())
    		mScroller.abortAnimation();
    	
    	int deltaX = 0;
    	// Same tab: only re-centre on the middle view if it has drifted from x = 0.
    	if(mCurrentTab == newTab)
    	{
    	    int left = mMiddleView.getLeft();
    	    if(left != 0)
    	        scrollTo(left);
    	    return;
    	}
    	
        // Determine which direction to scroll left or right.
    	boolean right = ((mCurrentTab == mTitles.length - 1 && 
    			newTab == 0) || (newTab > mCurrentTab && !(newTab == 
    			mTitles.length - 1 && mCurrentTab == 0)));
    	// Wrapping counts as one step: last to 0 goes right, 0 to last goes left.
    	boolean left = ((newTab == mTitles.length - 1 && mCurrentTab 
    			== 0) || (newTab < mCurrentTab && !(mCurrentTab == 
    			mTitles.length - 1 && newTab == 0)));
    	
    	mSnapping = true;
    	// With two titles the other tab is both previous and next, so dir decides. 2 means right,
    	// anything else means left.
    	if(mTitles.length == 2)
    	{
    		if(dir == 2)
    		{ right = true; left = false; }
    		else
    		{ right = false; left = true; }
    	}
    	
    	// scrollAmt -1 always scrolls right, counting forward steps with wrap-around.
    	if(scrollAmt == -1)
    		deltaX = scrollRight(newTab, scrollAmt);
    	else if(left)
    	    deltaX = scrollLeft(newTab);
    	else if(right)
			deltaX = scrollRight(newTab, scrollAmt);
    	
    	// Children were reordered, so the middle, previous and next views must be picked again.
    	snapToMiddleView();
    	
		// scrollAmt -2 jumps without animation.
		if(scrollAmt == -2)
		{ scrollTo(getScrollX() - deltaX, 0); return; }
		
    	mScroller.startScroll(getScrollX(), 0, -deltaX, 0);
    	postInvalidate();
    }	
    
    /**
     * Moves titles from the end to the front, one per tab stepped. For n = 4, going 0 to 3 is 1
     * step and 3 to 1 is 2 steps.
     */
    private int scrollLeft(int toTab)
    {
    	int deltaTab = 0;
    	
    	// Determine the number of tabs difference.
    	deltaTab = (toTab == mTitles.length - 1 && mCurrentTab == 0) ?
    			1 : Math.abs(mCurrentTab - toTab);
    	
    	mCurrentTab = toTab;
    	
    	if(mIsVerbose)
    		Log.i(TAG, "Scrolling left by (" + deltaTab + ")");
    	
    	// Determine the total pixel difference.
    	final View view = getChildAt(mTitles.length - (deltaTab + 1));
    	int deltaX = 0;
    	// Offset to the right edge of the target view left of the middle, measured before any
    	// views move.
    	if(view != null)
    		deltaX = (getScrollX() - view.getLeft() - view.getWidth());
    	
    	// Determine the tag of the first item to add views onto.
    	final WPTextView first = (WPTextView) getChildAt(0);
    	final int destTitle = ((Integer) first.getTag()).intValue();
    	
    	// Scroll left across the tabs.
    	for(int i = 0; i < deltaTab; i++)
    	{
    		// Each new front view takes the title before the current first one, passed through
    		// restrictTab with the title count.
    		Integer titleIndex = WPPivotControl.WPPivotUtils.restrictTab(destTitle - (i + 1), 
    		        mTitles.length);
    		
    		WPTextView text = makeTitleView(titleIndex);
    		
    		// Add the new text view at the start.
    		addView(text, 0);
    		
    		// Start the fade in animation.
    		text.startAnimation(mFadeIn);
    				
    		// The last child is faded out and removed.
    		WPTextView tempCh = (WPTextView) getChildAt(getChildCount() - 1);
    		// Determine the width of the last view.
    		final int chWidth = tempCh.getWidth();
    		
    		// Crossfade the views (animate the removed view out).
    		tempCh.startAnimation(getFadeOut());
    		// The removal is posted, not done now. The listener removes a child only while there
    		// are more than 2n, and at most once.
    		if(mFadeListener != null) 
    			mFadeListener.removeLastChild();
    		
    		// Shift the scroll to make up for the view inserted at the front. The outgoing view's
    		// width is used because the new view is not measured yet.
    		scrollTo(getScrollX() + chWidth, 0);
    		postInvalidate();
    	}
    	
    	return deltaX;
    }

    /**
     * With scrollAmt -1, for n = 5 going 3 to 1: 5 - 1 - 3 + (1 + 1) = 3 steps (3, 4, 0, 1).
     */
    private int scrollRight(int toTab, int scrollAmt)
    {
    	int deltaTab = 0;
        
        if(scrollAmt == -1)
        {
            if(mCurrentTab < toTab)
                deltaTab = toTab - mCurrentTab;
            else if(toTab < mCurrentTab)
                deltaTab = (mTitles.length - 1 - mCurrentTab + (toTab + 1));
        }
        else
        	// Determine the number of tabs difference.
        	deltaTab = (mCurrentTab == mTitles.length - 1 && toTab == 0) ?
        			1 : Math.abs(toTab - mCurrentTab);
        
    	mCurrentTab = toTab;
        
    	if(mIsVerbose)
    		Log.i(TAG, "Scrolling right by (" + deltaTab + ")");
        
        // Determine the destination x value of the scroll.
        View view = getChildAt(mTitles.length + deltaTab);
        int deltaX = 0;
        // Offset to the left edge of the target view right of the middle.
        if(view != null) 
        	deltaX = (getScrollX() - view.getLeft());
        
		final WPTextView last = (WPTextView) getChildAt(getChildCount() - 1);
		final int destTitle = ((Integer) last.getTag()).intValue();
		
    	// Scroll right across the tabs.
    	for(int i = 0; i < deltaTab; i++)
    	{
    	    // Determine the next title index.
    	    Integer titleIndex = WPPivotControl.WPPivotUtils.restrictTab(i + 1 + destTitle, 
    	            mTitles.length);
    	    
    		// Remove the view at index=0.
    		WPTextView firstView = (WPTextView) getChildAt(0);
    		// The first view is recycled: scroll back by its width, remove it without animation,
    		// give it the title after the last one and append it.
    		scrollTo(getScrollX() - firstView.getWidth(), 0);
    		detachViewFromParent(0);
    		removeDetachedView(firstView, false);
    		
    		// Set the title text for the new first view.
    		firstView.setTag(titleIndex);
    		firstView.setText(mTitles[titleIndex]);
    		
    		addView(firstView);
			firstView.startAnimation(mFadeIn);
			postInvalidate();
    	}
    	
    	return deltaX;
    }
	
	/**
	 * Resets every title to the header colour and highlights child n by theme. Out-of-range
	 * lookups return null, so with one title mNextView is null.
	 */
	private void snapToMiddleView()
	{
	    // Remove all previous color from views.
		final int count = getChildCount();
		for(int i = 0; i < count; i++) 
		{
		    WPTextView child = (WPTextView) getChildAt(i);
		    child.setTextColor(WPTheme.pivotHeader);
		}

		mMiddleView = (WPTextView) getChildAt(mTitles.length);
		mMiddleView.setTextColor(WPTheme.isDark() ? 
		        Color.WHITE : Color.BLACK);
	    
	    mPrevView = (WPTextView) getChildAt(mTitles.length - 1);
	    mNextView = (WPTextView) getChildAt(mTitles.length + 1);
	}
	
    /**
     * Removes the surplus last child once per listener. limit is the child count to keep, which
     * getFadeOut sets to 2n.
     */
    public static final class FadeOutListener implements Animation.AnimationListener
    {
    	android.view.ViewGroup parent;
    	
    	boolean didFinish = false;
    	
    	int limit;
    	
    	public FadeOutListener(final android.view.ViewGroup parent, 
    	        int childCount)
    	{ this.parent = parent; this.limit = childCount;  }
    	
    	// Runnable to remove the child view on the UI thread.
        private final Runnable mRemoveLastChild = new Runnable()
        {
            @Override
            public void run()
            {
            	final int count = parent.getChildCount();
            	if(!didFinish && count > limit)
            	{
            		parent.getChildAt(count - 1).clearAnimation();
            		parent.removeViewAt(count - 1);
            	}
            	
            	didFinish = true;
            }
        };
    	
        public void removeLastChild() { if(!didFinish) 
        	parent.post(mRemoveLastChild); }
        
        public boolean didFinish() { return didFinish; }
        public void setFinish(boolean didFinish) 
        	{ this.didFinish = didFinish; }
    	
        public void onAnimationEnd(Animation animation) { removeLastChild(); }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    }
    
    // Create a fadeout animation and add a listener to it.
    public final AlphaAnimation getFadeOut()
    {
    	AlphaAnimation fadeOut = new AlphaAnimation(1F, 0F);
    	fadeOut.setDuration(mFadeDuration);
    	// Each call replaces mFadeListener, so scrollLeft always posts through the newest
    	// listener.
    	mFadeListener = new FadeOutListener(this, mTitles.length * 2);
    	fadeOut.setAnimationListener(mFadeListener);
    	return fadeOut;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int count = getChildCount();
		
		for(int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			final android.view.ViewGroup.LayoutParams lp = 
			        child.getLayoutParams();
			// Re-measures each child at exactly its layout-params width after FrameLayout's own
			// pass.
			final int cLeftSpec = 
					MeasureSpec.makeMeasureSpec(lp.width, 
							MeasureSpec.EXACTLY);
			child.measure(cLeftSpec, heightMeasureSpec);
		}
	
		// Update the middle, previous and next views.
		snapToMiddleView();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The cursor x position.
		int left = 0;
		
		final int count = getChildCount();
		
		for(int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			
			if(child.getVisibility() != GONE)
			{
			    // Snap to the middle view.
				if(i == count / 2)
					scrollTo(left, 0);
				
				child.layout(left, 0, left + child.getMeasuredWidth(), 
						child.getMeasuredHeight());
				
				left += child.getMeasuredWidth();
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas c)
	{
    	final int count = getChildCount();
			
		// Draw only the views that are visible.
		final int scrollx = getScrollX();
		final int width = getMeasuredWidth();
		final long drawingTime = getDrawingTime();
		for(int i = 0; i < count; i++)
		{
			// Start from the view before the middle view.
			if(i > count / 2 - 2)
			{
				final View child = getChildAt(i);
				if(child != null)
					drawChild(c, child, drawingTime);
				
				// Break if we reached past the visible bounds.
				if(child.getLeft() > scrollx + width)
					break;
			}
		}
	}	
}
