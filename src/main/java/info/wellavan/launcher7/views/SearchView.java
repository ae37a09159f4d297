/*
 * Draws a 54 × 54 dp search icon, centred horizontally, at an alpha set by its owner. The icon
 * bitmap is chosen from the launcher settings and the theme. It becomes clickable only at full
 * opacity, and a click calls onAppSearchClicked on the hosting context, which must implement
 * IAppSearchProvider.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.taltelio.android.wp7ui.WPTheme;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.IAppSearchProvider;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;

public class SearchView extends View  {

  public SearchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  public SearchView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SearchView(Context context) {
    this(context, null);
  }

  Bitmap mSearchBmp;
  
  void init() {
    updateSettings();
    // Starts unclickable; setViewAlpha turns clicks on at full opacity.
    setClickable(false);
    setOnClickListener(mOnClickListener);
    mPaint=new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setFilterBitmap(true);
    mPaint.setDither(true);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    
    // The size is fixed and ignores the parent's measure specs.
    setMeasuredDimension((int)(54 * density), (int)(54 * density));
  }

  public void updateSettings() {
    Settings1 settings = LaunchDb.getInstance(getContext()).getSettings1();
    
    // Frees the previous private copy before a new one replaces it.
    if (mSearchBmp != null && !mSearchBmp.isRecycled()) {
      mSearchBmp.recycle();
    }
    // With a wallpaper background, blackIcons picks searchrev, otherwise search; with any other
    // background, a dark theme gets search and a light one searchrev.
    BitmapDrawable temp=(BitmapDrawable) ("wallpaper".equals(settings.background) ?
        
        (settings.blackIcons?getResources().getDrawable(R.drawable.searchrev):
          getResources().getDrawable(R.drawable.search)): 
        (WPTheme.isDark()?getResources().getDrawable(R.drawable.search):getResources().getDrawable(R.drawable.searchrev)));
    // A private copy lets the view recycle its bitmap without touching the bitmap owned by the
    // resource drawable.
    mSearchBmp=temp.getBitmap().copy(Bitmap.Config.ARGB_8888, false);

  }
  
  Paint mPaint;
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
  
    if (mSearchBmp!= null && !mSearchBmp.isRecycled()) {
      mPaint.setAlpha(mAlpha);
      // Centred horizontally at the top, e.g. a 108 px view with a 96 px bitmap draws at x = 54 −
      // 48 = 6.
      canvas.drawBitmap(mSearchBmp, getWidth() / 2 - mSearchBmp.getWidth()/2, 0, mPaint);
      
    } else {
      Log.d("gllauncher", "NO BITMAP:" + mSearchBmp);
    }
  }


  OnClickListener mOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      SearchView.this.onClick();
    }
  };
  
  int mAlpha = 0;
  public void setViewAlpha(int alpha) {
    mAlpha = alpha;
    // Clickable turns on for any value above 254, while onClick acts only at exactly 255.
    if (mAlpha > 255-1) {
      setClickable(true);
    } else {
      setClickable(false);
    }
    invalidate();
  }
  
  private void onClick() {
    if (mAlpha == 255) {
      ((IAppSearchProvider)getContext()).onAppSearchClicked();
    }
  }
}
