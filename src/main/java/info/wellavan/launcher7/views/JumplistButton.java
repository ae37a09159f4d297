/*
 * A clickable button that draws a one-pixel-inset outline and a single lowercase letter with the
 * same paint. setJumpchar stores the letter and measures its bounds, which onDraw uses to place
 * the baseline. setUseBlackText switches both the outline and the letter between black and white.
 */
package info.wellavan.launcher7.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.WPFonts;

public class JumplistButton  extends View
{
	private char jumpChar = ' ';
	private Paint paint;
	private Rect textBounds;
	private boolean useBlackText;
	
	public JumplistButton(Context context)
	{
		super(context);
		init();
	}
	
	public JumplistButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		
		textBounds = new Rect();
		paint = new Paint();
		paint.setTextSize(28 * ViewGlobals.DENSITY);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		// The paint stays gray until setUseBlackText is called.
		paint.setColor(0xff888888);
		if( ViewGlobals.mUseRoboto )
		{
			paint.setTypeface(WPFonts.getFontSet().getBold());
		}
		
		useBlackText = false;
		
		setClickable(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
    {
		super.onDraw(canvas); 
        int w = getWidth();
        int h = getHeight();
        
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(1, 1, w-1, h-1, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The baseline sits 8 px above the bottom and is raised further by the glyph's descent, so
        // letters such as g or j stay inside the box.
        canvas.drawText(Character.toString(jumpChar), 4, h-8 - textBounds.bottom, paint);
    }
	
	public void setJumpchar(char letter)
	{
		jumpChar = Character.toLowerCase(letter);
		// Bounds are measured once per letter here so that onDraw can reuse them; before the first
		// call they are an empty Rect.
		paint.getTextBounds(Character.toString(jumpChar), 0, 1, textBounds);
		if( android.os.Build.VERSION.SDK_INT >= 11 )
		{
			invalidate();
		}
	}
	
	public void setUseBlackText(boolean b)
	{
		useBlackText = b;
		if( useBlackText == true )
		{
			paint.setColor(0xff000000);
		}
		else
		{
			paint.setColor(0xffffffff);
		}
	}
	
	public void setTypeface(Typeface f)
	{
		if( f != null )
		{
			paint.setTypeface(f);
		}
	}
}
