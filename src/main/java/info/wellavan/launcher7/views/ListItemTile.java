/*
 * Draws a square tile for one folder entry: a theme color fill, the entry's icon centered above
 * the text band, and its display name at the bottom left. The size always comes from
 * BaseTile.TILE_WIDTH, whatever the parent asks for. setFolderContent only stores the entry, and a
 * null entry draws just the background.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.db.FolderContent;
import info.wellavan.launcher7.tiles.BaseTile;

public class ListItemTile extends View
{
	private FolderContent mContent = null;
	private Rect mDst;
	private Paint mPaint;
	private Rect mSrc;
	private int mHeight;
	
	public ListItemTile(Context context)
	{
		super(context);
		init();
	}
	
	public ListItemTile(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	init();
    }
	
	private void init()
    {
    	mPaint = new Paint();
    	mPaint.setColor(Color.WHITE);
    	float density = getResources().getDisplayMetrics().density;
    	mPaint.setTextSize(density * 16);
    	mPaint.setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    	mSrc = new Rect(0,0,0,0);
    	mDst = new Rect(0,0,0,0);
    	Rect r = new Rect();
    	mPaint.getTextBounds("AAjjg", 0, 5, r);
    	// Measures sample text with tall and descending letters; its height lifts the icon clear
    	// of the label.
    	mHeight = r.height();
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(BaseTile.TILE_WIDTH, BaseTile.TILE_WIDTH);
    }
	
	@Override
	public void draw(Canvas canvas)
    {
		canvas.drawColor(TestView.currentThemeColor);
		if( mContent == null )
		{
			return;
		}
		
		if( mContent.iconBitmap != null && mContent.iconBitmap.isRecycled() == false )
		{
			mSrc.left = 0;
			mSrc.top = 0;
			mSrc.right = mContent.iconBitmap.getWidth();
			mSrc.bottom = mContent.iconBitmap.getHeight();
			// The icon box is 100*DENSITY/1.5 pixels square, so 100 px at density 1.5. It is
			// centered horizontally and sits above center by half the text height.
			mDst.left = (int)(getWidth()/2 - (50*ViewGlobals.DENSITY)/1.5f);
			mDst.top = (int)((getHeight() - mHeight)/2 - (50*ViewGlobals.DENSITY)/1.5f);
			mDst.right = (int)(mDst.left + (100*ViewGlobals.DENSITY)/1.5f);
			mDst.bottom = (int)(mDst.top + (100*ViewGlobals.DENSITY)/1.5f);
			
			canvas.drawBitmap(mContent.iconBitmap, mSrc, mDst, mPaint);
		}
		canvas.drawText(mContent.displayName, 8, getHeight() - 8, mPaint);
    }
	
	public void setFolderContent(FolderContent content)
	{
		// No invalidate is issued here, so the new content shows on the next redraw.
		mContent = content;
	}
}
