/*
 * Draws one bitmap in a fixed 48dp square, either edge to edge over a transparent fill or, in tile
 * mode, inset 6dp per side over the theme color. setImageBitmap makes the whole bitmap the source
 * rectangle, onMeasure and setTileMode set the destination rectangle, and draw scales the source
 * into the destination.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.WPTheme;

public class TiledImageView extends View {
	
	Bitmap mBitmap;
	Paint mPaint;
	Rect mSrc;
	Rect mDst;
	/**
	 * True means no tile: a transparent fill, with the bitmap drawn edge to edge.
	 */
	boolean mTransparent;
	int mBackgroundColor;
	
    public TiledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TiledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TiledImageView(Context context) {
        super(context);
        init();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	float density = getResources().getDisplayMetrics().density;
    	if(mTransparent){
    		
    		mDst.left = (int)(0 * density);
    		mDst.top = (int)(0 * density);
    		mDst.right = (int)(48 * density);
    		mDst.bottom = (int)(48 * density);
    		
    	}else{
    		mDst.left = (int)(6 * density);
    		mDst.top = (int)(6 * density);
    		mDst.right = (int)(42 * density);
    		mDst.bottom = (int)(42 * density);
    	}
        setMeasuredDimension((int)(48 * density), (int)(48 * density));
    }
    void init(){
    	mBackgroundColor=0xff0000ff;
    	mSrc = new Rect();
    	mDst = new Rect();
    	mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
    }
    /**
     * bmp must not be null, since its width and height are read at once.
     */
    public void setImageBitmap(Bitmap bmp){
    	mBitmap = bmp;
    	
    	mSrc.left = 0;
    	mSrc.top = 0;
    	mSrc.right = bmp.getWidth();
    	mSrc.bottom = bmp.getHeight();
    	invalidate();
    }
    @Override
    public void draw(Canvas canvas) {
    	if(mTransparent){
    		canvas.drawColor(Color.TRANSPARENT);
    	}else{
    	
    	canvas.drawColor(WPTheme.getThemeColor());
    	}
    	if(mBitmap!=null && !mBitmap.isRecycled()){
    		canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
    	}
    }

	/**
	 * Updates mDst at once, so draws made before the next measure pass already use the new inset.
	 */
	public void setTileMode(boolean noTiles) {
		float density = getResources().getDisplayMetrics().density;
		mTransparent = noTiles;
		if(mTransparent){
    		
    		mDst.left = (int)(0 * density);
    		mDst.top = (int)(0 * density);
    		mDst.right = (int)(48 * density);
    		mDst.bottom = (int)(48 * density);
    		
    	}else{
    		mDst.left = (int)(6 * density);
    		mDst.top = (int)(6 * density);
    		mDst.right = (int)(42 * density);
    		mDst.bottom = (int)(42 * density);
    	}
	}
}
