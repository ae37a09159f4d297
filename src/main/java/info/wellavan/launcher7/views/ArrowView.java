/*
 * Draws a centered arrow bitmap rotated by a stored angle, which is set directly, from a scroll
 * position, or by a task on the shared global animator. Each draw stamps the animator's wall
 * clock, steps the global animations and invalidates again while any are still running, so a
 * rotation started by beginArrowRotation keeps redrawing until it ends. Until updateSettings runs,
 * mArrow is null and a draw only steps the animations.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import info.wellavan.launcher7.anim.AnimationTask;
import info.wellavan.launcher7.anim.Animator;
import info.wellavan.launcher7.anim.IAnimRunnable;
import info.wellavan.launcher7.anim.IAnimationTask;
import info.wellavan.launcher7.db.Settings1;

public class ArrowView extends View
{
	private Bitmap mArrow;
	private Paint mPaint;
	float rot = 0;
	public static final int VIEW_WIDTH = 64;
	
	public ArrowView(Context context) 
	{
		super(context);
		init();
	}
	
	public ArrowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		
	}

	public void draw(Canvas canvas)
    {
		super.draw(canvas);
		if( mArrow != null && mArrow.isRecycled() == false )
		{
			int x = (getWidth() / 2) - (mArrow.getWidth() / 2);
			int y = (getHeight() / 2) - (mArrow.getHeight() / 2);
			
			canvas.save();
			// The pivot x equals getWidth()/2 up to integer rounding, so the arrow spins about its
			// own center.
			canvas.rotate(rot, (mArrow.getWidth()/2) + x, getHeight()/2);
			canvas.drawBitmap(mArrow, x, y, mPaint);
			canvas.restore();
		}
		Animator.wallClock = System.currentTimeMillis();
        if (Animator.mAnimator.runGlobalAnimations()) 
        {
            invalidate();
        }
    }
	public void rotate(int currX, int finalX)
	{
		float x = currX;
		float screenWidth = ViewGlobals.myMainScreen.getWidth();
		float dx = x / screenWidth;
		// Maps the scroll position to degrees: currX 0 gives 0, half the screen width gives -90,
		// and the full width gives -180.
		rot = -dx * 180;
	}
	public void rotate(int angle)
	{
		rot = angle;
	}
	public void updateSettings(Settings1 set)
	{
		mArrow = ViewGlobals.myMainScreen.arrowBitmap;
		
		if( "wallpaper".equals(set.background) == false )
		{
			try
			{
				if( Color.parseColor(set.background) == Color.WHITE )
				{
					mArrow = ViewGlobals.myMainScreen.arrowReverseBitmap;
				}
			}
			catch( Exception e )
			{
				
			}
		}
		else if( set.blackIcons == true )
		{
			mArrow = ViewGlobals.myMainScreen.arrowReverseBitmap;
		}
	}
	public void beginArrowRotation(int duration, int direction)
	{
		Animator.wallClock = System.currentTimeMillis();
        // Create an animation task to rotate the arrow.
        int from = 0;
        int to = 0;
        
        // A direction of 1 turns the arrow from 0 to -180; any other value turns it back from -180
        // to 0.
        if( direction == 1 )
        {
        	from = 0;
        	to = -180;
        }
        else
        {
        	from = -180;
        	to = 0;
        }
        
        IAnimationTask rotationTask = new AnimationTask(AnimationTask.TAGS.UNSPECIFIED,
                from, to, duration, new IAnimRunnable()
                {
                    @Override
                    public void run(IAnimationTask animTask)
                    {
                        // Each animation step copies the task's current value into rot, and the
                        // next draw shows it.
                        rot = animTask.currentX();
                    }
                }, null);

        // Add the task to the global animations.
        Animator.mAnimator.addGlobalAnimation(rotationTask);        
        invalidate();
	}
	
}
