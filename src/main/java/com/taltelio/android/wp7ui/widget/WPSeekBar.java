/*
 * Seek bar that swaps in the progress and thumb drawables from WPDrawables and fixes its height
 * once attached to a window. It asks the progress drawable to refresh its colour whenever window
 * focus or visibility changes.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.taltelio.android.wp7ui.WPDrawables;
import com.taltelio.android.wp7ui.drawables.SeekBarDrawable;

public class WPSeekBar extends SeekBar {
	public static final String TAG = 
			WPSeekBar.class.getSimpleName();
	
    public static final int SEEKBAR_HEIGHT = 16;
	
    public static final String ENABLED = "enabled";
    public static final String PROGRESS = "progress";
    public static final String SUPERSTATE = "superstate";
    
    private SeekBarDrawable mDrawable;
	
    public WPSeekBar(Context context)
	{ super(context); }
	
	public WPSeekBar(Context context, AttributeSet attrs) 
	{ super(context, attrs); }
	
	public WPSeekBar(Context context, AttributeSet attrs, int defStyle) 
	{ super(context, attrs, defStyle); }
    
	@Override
	protected void onAttachedToWindow()
	{
		// This setup runs at attach time rather than in the constructors, because the layout
		// parameters read next come from the parent. The height assigned here is in raw pixels.
		super.onAttachedToWindow();
		    
        // Get the seekbar drawable.
        mDrawable = WPDrawables.getSeekBar();
        
        // Get layout parameters for the seekbar.
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        
        // Apply the desired height for the seekbar.
        params.height = SEEKBAR_HEIGHT;
        setLayoutParams(params);
        
        // Set the progress drawable.
        setProgressDrawable(mDrawable);
        
        // Set the thumb.
        setThumb(WPDrawables.getSeekThumb());
        // Apply an offset to the thumb.
        setThumbOffset(-1);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // mDrawable stays null until onAttachedToWindow runs, so focus or visibility events that
        // arrive earlier are ignored.
        if(mDrawable != null)
            mDrawable.updateProgressColor();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if(mDrawable != null)
            mDrawable.updateProgressColor();
    }
}
