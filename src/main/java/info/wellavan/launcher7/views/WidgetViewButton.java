/*
 * A fixed 54dp square button that draws one icon, centered horizontally and aligned to the top,
 * and opens the widget screen when tapped. updateSettings picks one of two icon resources from the
 * stored settings and the theme and keeps a private copy of its bitmap, which draw paints and the
 * next updateSettings recycles.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.taltelio.android.wp7ui.WPTheme;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;

public class WidgetViewButton extends View
{
    Paint mPaint;
    Bitmap mSearchBmp;
    public WidgetViewButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    public WidgetViewButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public WidgetViewButton(Context context)
    {
        this(context, null);
    }
    void init()
    {
        updateSettings();
        // View.setOnClickListener makes the view clickable again, so the button still receives
        // taps after this line.
        setClickable(false);
        setOnClickListener(mOnClickListener);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setAlpha(255);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (54 * density), (int) (54 * density));
    }
    public void updateSettings()
    {
        Settings1 s = LaunchDb.getInstance(getContext()).getSettings1();
        // Only the private copy is recycled, never a resource bitmap, so the drawable cache is
        // left intact.
        if (mSearchBmp != null && !mSearchBmp.isRecycled())
        {
            mSearchBmp.recycle();
        }
        Drawable d;
        // With a wallpaper background the blackIcons setting chooses the reversed icon; otherwise
        // a dark theme uses the regular icon and a light theme the reversed one.
        if ("wallpaper".equals(s.background))
        {
            if (s.blackIcons)
                d = getResources().getDrawable(R.drawable.reg_rev);
            else
                d = getResources().getDrawable(R.drawable.reg);
        }
        else
        {
            if (WPTheme.isDark())
                d = getResources().getDrawable(R.drawable.reg);
            else
                d = getResources().getDrawable(R.drawable.reg_rev);
        }
        // Assumes both resources are bitmap drawables; the cast fails for any other kind.
        Bitmap src = ((BitmapDrawable) d).getBitmap();
        mSearchBmp = src.copy(Bitmap.Config.ARGB_8888, false);
    }
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (mSearchBmp == null || mSearchBmp.isRecycled())
        {
            Log.d("gllauncher", "NO BITMAP:" + mSearchBmp);
            return;
        }
        else
        {
            // Integer division centers the icon: an 81px wide view and a 48px icon give 40 - 24 =
            // 16px from the left.
            canvas.drawBitmap(mSearchBmp, getWidth() / 2 - mSearchBmp.getWidth() / 2, 0, mPaint);
        }
    }
    /**
     * This is called when the Button is clicked.
     */
    private void onClick()
    {
        ViewGlobals.startWidgets(getContext());
    }
    OnClickListener mOnClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            WidgetViewButton.this.onClick();
        }
    };
}
