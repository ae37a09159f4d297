/*
 * Draws a text label on a button whose look depends on an enabled flag. When enabled it shows
 * white text over the settings theme color; when disabled it shows dark gray text over a
 * transparent background. Settings come from the hosting IndexActivity, so the view only works
 * inside that activity.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.WPFonts;

import info.wellavan.launcher7.IndexActivity;
import info.wellavan.launcher7.db.Settings1;

public class IndexButtonView extends View
{
	private static final float FONTSIZE = 28f;
	private Paint paint;
	private CharSequence text = "";
	private Settings1 settings;
	private boolean enabled = false;
	
	public IndexButtonView(Context context)
	{
		super(context);
		init(context);
	}
	
	public IndexButtonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context ctx)
	{
		// The cast throws a ClassCastException if the view's context is not an IndexActivity.
		settings = ((IndexActivity)getContext()).getSettings();
		paint = new Paint();
		paint.setColor(0xffffffff);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setSubpixelText(true);
		paint.setFakeBoldText(false);
		paint.setTextSize(FONTSIZE * ctx.getResources().getDisplayMetrics().density);
		
		if( ViewGlobals.mUseRoboto )
		{
			paint.setTypeface(WPFonts.getFontSet().getRegular());
		}
	}
	
	public void draw(Canvas canvas)
	{
		if( enabled == true )
		{
			// Rebuilds the theme color with full alpha, which drops any alpha stored in
			// settings.theme.
			int bkgColor = Color.rgb(Color.red(settings.theme), Color.green(settings.theme), Color.blue(settings.theme)); 
			setBackgroundColor(bkgColor);
			paint.setColor(0xffffffff);
		}
		else
		{
			setBackgroundColor(0);
			paint.setColor(0xff444444);
		}
		super.draw(canvas);
		if( text != null )
		{
			// Offsets scale with ViewGlobals.DENSITY divided by 1.5, so at density 1.5 the
			// baseline sits 8 px from the left and 10 px above the bottom.
			canvas.drawText(text, 0, text.length(), (8 * ViewGlobals.DENSITY)/1.5f, getHeight() - (10 * ViewGlobals.DENSITY)/1.5f, paint);
		}
	}
	
	public void setText(CharSequence seq)
	{
		text = seq;
		
		if( android.os.Build.VERSION.SDK_INT >= 11 )
		{
			invalidate();
		}
	}
	
	public void setIndexEnabled(boolean t)
	{
		// The change takes effect on the next draw, because no invalidate is issued here.
		enabled = t;
	}
}
