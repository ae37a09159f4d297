/*
 * Scrolls a title strip in parallax with a panorama of panels by scaling every panel scroll by a
 * ratio held in magic. calculateMagic must run after setTextView and before any scrolling, because
 * it measures the title text and counts the panels. Until then magic is 0 and every horizontal
 * scroll target is multiplied to zero. startScroll animates through a Scroller, which
 * computeScroll steps on each redraw.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

public class PanoramaTitleContainer extends LinearLayout implements PanoramaContainer.AttachedTitle
{
	private Scroller mScroller;
	private float magic;
	private float density;
	private TextView view;
	private int childCount = 0;
	
	public PanoramaTitleContainer(Context context)
	{
		super(context);
		init(context);
	}
	
	public PanoramaTitleContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context ctx)
	{
		mScroller = new Scroller(ctx);
		density = ctx.getResources().getDisplayMetrics().density;
	}
	
	@Override
    public void doScrollBy(int x, int y)
    {
		
		scrollBy( (int)(x*magic), y);
    }
    
	@Override
    public void doScrollTo(int x, int y)
    {
		scrollTo((int)(x*magic), y);
    }
    
    public void startScroll(float xx, int duration)
    {
    	if( xx < 0.0f )
    	{
    		xx = 0;
    	}
    	float width = 300*density; //one panel is 300 dp
    	// xx is a fraction of the whole panorama: with 3 panels at density 1, an xx of 0.5 targets
    	// magic*450 px.
    	int dx = (int)(magic*(width * childCount*xx));
    	Log.i("test", "dx " + dx + " " + xx + " " + magic);
        // Animates from the current scroll position to the target, so a new call replaces any
        // scroll already in progress.
        mScroller.startScroll(getScrollX(), 0, dx - getScrollX(), 0, duration);
        invalidate();
    }
    
    @Override
    public void computeScroll()
    {
    	if( mScroller.computeScrollOffset() )
    	{
    		scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
    		postInvalidate();
    	}
    }
    
    @Override
    public void abortAnimation()
    {
        mScroller.abortAnimation();
    }
    
    public void setTextView(TextView v)
    {
    	view = v;
    }
    
    public void calculateMagic(ViewGroup v, Typeface f)
    {
    	Paint p = new Paint();
    	Rect bounds = new Rect();
    	
    	p.setTextSize(84 * density);
    	p.setTypeface(f);
    	p.getTextBounds(view.getText().toString(), 0, view.getText().length(), bounds);
    	
    	//ratio of the title's overflow to the panels' overflow, used to scroll the title in parallax
    	magic = (bounds.width() - 320*density)/(300 * v.getChildCount() * density - 320*density);
    	childCount = v.getChildCount();
    }
}
