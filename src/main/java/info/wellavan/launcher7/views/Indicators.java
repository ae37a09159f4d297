/*
 * Draws a row or column of page dots, with the active one white and the rest gray. Count and
 * direction come only from XML attributes in the XMLNS namespace, so the constructors need a
 * non-null AttributeSet. setActive changes the highlighted index and redraws.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class Indicators extends View
{
	static final String XMLNS = "http://info.wellavan.launcher7";
	static final int ORIENTATION_HORIZONTAL = 1;
	
	int mCount;
	int mActive;
	boolean mVertical;
	Paint mPaint;
	int mGap;
	int mTopGap;
	
	public Indicators(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
		// A count of 0 is the default and draws nothing.
		mCount = attrs.getAttributeIntValue(XMLNS, "count", 0);
		String s = attrs.getAttributeValue(XMLNS, "direction");
		// Any direction other than vertical, including a missing attribute, lays the dots out
		// horizontally.
		mVertical = "vertical".equalsIgnoreCase(s);		
	}

	public Indicators(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		init();
	}
	
	void init()
	{
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		
		mGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
		mTopGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
	}
	
	public void setActive(int idx)
	{
		Log.i("gllauncher", "setActive " + idx);
		mActive = idx;
		invalidate();
	}
	
	public void draw(Canvas canvas) 
	{
		super.draw(canvas);
		
		if( mVertical == true )
		{
			// In vertical mode the radius is half the width, so each dot spans the view's width.
			// totalSize counts one radius per dot plus the gaps: 3 dots of radius 10 with 16 px
			// gaps give 62, and the first center starts 31 px above the middle.
			int size = getWidth()/2;
			int totalSize = mCount * getWidth() / 2; 
			totalSize += mCount > 0 ? (mCount-1) * mGap : 0;
			int y = (getHeight()/2) - totalSize/2; 
			
			for(int a = 0; a < mCount; a++)
			{
				if( a == mActive )
				{
					mPaint.setColor(Color.WHITE);
				}
				else
				{
					mPaint.setColor(Color.GRAY);
				}
				canvas.drawCircle(size, y, size, mPaint);
				y += mGap + size;
			}
		}
		else
		{
			// Horizontal mode reserves mTopGap below the dots: with a height of 30 and an mTopGap
			// of 6, the radius is 12 and the centers sit at y 12.
			int size = (getHeight() - mTopGap)/2;
			int totalSize = mCount * (getHeight() - mTopGap) / 2; 
			totalSize += mCount > 0 ? (mCount-1) * mGap : 0;
			int x = (getWidth()/2) - totalSize/2; 
			
			for(int a = 0; a < mCount; a++)
			{
				if( a == mActive )
				{
					mPaint.setColor(Color.WHITE);
				}
				else
				{
					mPaint.setColor(Color.GRAY);
				}
				canvas.drawCircle(x, 0 + size , size, mPaint);
				x += mGap + size;
			}
		}
	}
	
}
