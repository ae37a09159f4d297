package info.wellavan.launcher7.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.taltelio.android.wp7ui.WPFonts;
import com.taltelio.android.wp7ui.statusbar.BatteryListener;
import com.taltelio.android.wp7ui.statusbar.BatteryState;
import com.taltelio.android.wp7ui.statusbar.BatteryView;
import com.taltelio.android.wp7ui.statusbar.Colorful;
import com.taltelio.android.wp7ui.statusbar.StateListener;

/**
 * Draws the battery percentage as right-aligned text. It is registered with the shared
 * BatteryListener only while attached to a window.
 */
public class BatteryPercentageView extends View implements StateListener.OnStateChangeListener<BatteryState>, Colorful
{
	// Class constants.
	public static final String TAG = BatteryView.class.getSimpleName();
	
	// Class constants.
	private static final int DEFAULT_WIDTH = 30, DEFAULT_HEIGHT = 13;
	
	// Bundle keys.
	private static final String SUPERSTATE = "superstate", LIVE = "live", COLOR = "color";
	
	// Pixels unit constant.
	private static final int PX = 0;
	
	// Color of the battery.
	private int mColor = Color.WHITE;
	
	// Battery remaining percentage string.
	private String mPercentString = "100%";
	
	// The integer value of the percentage.
	private int mPercentValue = 100;
		
	// A listener for status bar changes.
	private BatteryListener mBatteryListener;
	
	// Whether or not to live-update status bar state changes.
	private boolean mLive = true;
	
	// Display metrics.
	private DisplayMetrics mDisplayMetrics;
	
	// Resources.
	private Resources mRes;
		
	// Stroke paint.
	private final Paint mStrokePaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	
	// Rect bounds of the text for calculating the position of the text.
	private final Rect mTextBounds = new Rect();
	private Rect mBounds;
	
	/**
	 * Constructor for programmatic instantiation.
	 * @param context
	 */
	public BatteryPercentageView(final Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * Constructor for instantiation from an XML layout file.
	 * @param context
	 * @param attrs
	 */
	public BatteryPercentageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setAttrs(attrs);
		init();
	}
	
	/**
	 * Constructor for instantiation from an XML layout file with style attributes.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public BatteryPercentageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		setAttrs(attrs);
		init();
	}
	
	/**
	 * Sets the attributes for the view.
	 * @param attrs
	 */
	private void setAttrs(final AttributeSet attrs)
	{
		// Attributes come from the wp7ui namespace; a missing attribute keeps the current value
		// (live true, white). No listener exists yet, so setLive only stores the flag.
		setLive(attrs.getAttributeBooleanValue("http://schema.taltelio.com/wp7ui", LIVE, mLive));
		setColor(attrs.getAttributeIntValue("http://schema.taltelio.com/wp7ui", COLOR, mColor));
	}
	
	/**
	 * Initializes the view.
	 */
	private void init()
	{
		WPFonts.setFonts(getContext().getAssets());
		mStrokePaint.setTypeface(WPFonts.getFontSet().getRegular());
		mStrokePaint.setTextSize(12 * getResources().getDisplayMetrics().density);
		mStrokePaint.setColor(Color.WHITE);
		
		mBounds = new Rect();
		// The view's width and the text baseline come from the bounds of "100%", so the layout
		// does not shift as the value changes.
		mStrokePaint.getTextBounds("100%", 0, 4, mBounds);
	}
	
	/**
	 * Function to call when a state change occurs.
	 * @param state
	 */
	@Override
	public void onStateChange(final BatteryState state)
	{		
		/**
		 * If the percent has changed, update.
		 */
		final int val = state.getPercent();
		// Negative readings are ignored, and an unchanged value does not redraw. postInvalidate
		// lets this run off the UI thread.
		if(val >= 0 && mPercentValue != val)
		{
			mPercentValue = val;
			mPercentString = state.getPercent() + "%";
			postInvalidate();
		}
	}
	
	/**
	 * Implement a scale-tight layout, changing the dimensions.
	 */
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int mHeight = MeasureSpec.getSize(heightMeasureSpec);
		int mWidth = mBounds.width();
		
		// Width is always the "100%" text width. Both sizes are kept when either is zero or the
		// height is below the width. A taller height is cut to width*13/30: width 60 and height
		// 100 give 26. An equal height sets width = height*30/13 in integer math: 20 gives 46.
		if(mHeight == 0 || mWidth == 0 || (mHeight + mWidth) == 0 || (mHeight / mWidth) == 0)
		{
			//Do nothing.
		}
		else if(mHeight > mWidth)
		{
			mHeight = Math.round(mWidth * DEFAULT_HEIGHT / DEFAULT_WIDTH);
		}
		else
		{
			mWidth = Math.round(mHeight * DEFAULT_WIDTH / DEFAULT_HEIGHT);
		}
		
		setMeasuredDimension(mWidth, mHeight);
	}
	
	/**
	 * Draws the view.
	 */
	@Override
	public void onDraw(final Canvas canvas)
	{
		// Width/height.
		final float width = pxToDp(getMeasuredWidth());
		final float height = pxToDp(getMeasuredHeight());
		
		/**
		 * Base units: used to calculate specific dimensions to be used for drawing.
		 */
		final float unitX = pxToDp(Math.max(1, Math.round(width / 30f)));
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, for which applyDimension returns the value as
		// given, so pxToDp returns its input unchanged.
		final float unitY = pxToDp(Math.round(width * 26f / 30f));
		
		// Draw the percentage text, right-aligned.
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setColor(mColor);
		
		mStrokePaint.getTextBounds(mPercentString, 0, mPercentString.length(), mTextBounds);
		
		// x puts the text's right edge at the view's right edge. The height of "100%" is used as
		// the baseline, so the glyphs hang from the top.
		canvas.drawText(mPercentString, width - mTextBounds.width(), mBounds.height(), mStrokePaint);
	}
	
	/**
	 * Applies the display metrics to a pixel value.
	 * @param px
	 * @return
	 */
	private float pxToDp(float px)
	{
		if(mRes == null)
		{
			mRes = getContext().getResources();
		}
		
		if(mDisplayMetrics == null)
		{
			mDisplayMetrics = mRes.getDisplayMetrics();
		}
		return TypedValue.applyDimension(PX, px, mDisplayMetrics);
	}
	
	/**
	 * Sets up our status listener.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The live flag is pushed here because setLive before attach only stores it.
		mBatteryListener = BatteryListener.getInstance(getContext());
		mBatteryListener.setLive(mLive);
		mBatteryListener.addOnStateChangeListener(this);		
	}
	
	/**
	 * Disconnects the view from our status listener.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(mBatteryListener != null)
		{
			// Unregistering stops the shared listener from calling a detached view.
			mBatteryListener.removeOnStateChangeListener(this);
		}
		mBatteryListener = null;
	}
	
	/**
	 * Sets whether or not the view will live-update.
	 * @param live
	 */
	public void setLive(final boolean live)
	{
		mLive = live;
		if(mBatteryListener != null) mBatteryListener.setLive(mLive);
	}
	
	/**
	 * Returns true if the view is set to live-update.
	 * @return
	 */
	public boolean isLive()
	{
		return mLive;
	}
	
	/**
	 * Sets the color of the view.
	 */
	@Override
	public void setColor(final int color)
	{
		mColor = color;
		postInvalidate();
	}
	
	/**
	 * Gets the color of the view.
	 */
	@Override
	public int getColor()
	{
		return mColor;
	}

	
	/**
	 * Saves the instance-state of the view so that it can be restored later.
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		final Bundle bundle = new Bundle();
		bundle.putParcelable(SUPERSTATE, super.onSaveInstanceState());
		bundle.putBoolean(LIVE, mLive);
		bundle.putInt(COLOR, mColor);
		return bundle;
	}
	
	/**
	 * Restores the instance-state of the view.
	 */
	@Override
	public void onRestoreInstanceState(final Parcelable state)
	{
		// The state must be the Bundle built by onSaveInstanceState; the cast throws otherwise.
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(SUPERSTATE));
		
		setLive(bundle.getBoolean(LIVE));
		setColor(bundle.getInt(COLOR));
	}
}
