/*
 * A horizontal bar of Icon children that are found by id after inflation. While collapsed,
 * drawChild skips every child but the clock, and lifting a finger anywhere on the bar drops it so
 * that all of them are drawn. Phone state from the shared PhoneListener sets the signal level, the
 * data text and the roaming mark. refresh polls Wi-Fi, Bluetooth and the clock; it runs on attach,
 * on each phone state and on time or Bluetooth broadcasts. A drop schedules mRetract, which
 * collapses the bar again after mDropDuration seconds.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.WPFonts;

import info.wellavan.launcher7.R;

/**
 * The WP7 status bar (R.layout.statusbar). Collapsed it shows only the clock; a tap
 * drops it to show every icon, and it retracts after the drop duration.
 */
public class StatusBarView extends LinearLayout implements StateListener.OnStateChangeListener<PhoneState>
{
	// Data icon text by network type (PhoneState.NETWORK_TYPE_*).
	private static final String[] DATA = { "", "G", "E", "3G", "1X", "3G", "3G", "1X", "H", "H", "H", "2G", "3G", "4G", "3G", "H" };

	/**
	 * Five seconds by default; drop converts it to milliseconds for postDelayed.
	 */
	private int mDropDuration = 5;
	/**
	 * Read by drawChild on every draw; only drop and clean change it, and each then calls
	 * invalidate.
	 */
	private boolean mDropped;
	private Icon mSignal, mData, mWifi, mRoaming, mBluetooth, mClock;
	private PhoneListener mPhoneListener;

	private final Runnable mRetract = new Runnable()
	{
		@Override
		public void run() { clean(); }
	};

	// Clock ticks and Bluetooth changes.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) { refresh(); }
	};

	public StatusBarView(Context context, AttributeSet attrs)
	{ super(context, attrs); }

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The layout must hold an Icon under each of these ids, or icon fails on the cast or on a
		// null view.
		mSignal = icon(R.id.statusbar_signal, Icon.BARS);
		mData = icon(R.id.statusbar_data, Icon.TEXT);
		mWifi = icon(R.id.statusbar_wifi, Icon.WIFI);
		mRoaming = icon(R.id.statusbar_roaming, Icon.TEXT);
		mBluetooth = icon(R.id.statusbar_bluetooth, Icon.BLUETOOTH);
		mClock = icon(R.id.statusbar_clock, Icon.TEXT);
		// The roaming text is fixed here; onStateChange only shows or hides it.
		mRoaming.setText("R");
	}

	private Icon icon(int id, int kind)
	{
		final Icon icon = (Icon) findViewById(id);
		// The kind chooses both measuring and drawing in Icon, so it is set here, before the first
		// layout pass.
		icon.mKind = kind;
		return icon;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Paired with unregisterReceiver in onDetachedFromWindow.
		getContext().registerReceiver(mReceiver, filter);
		// Fills the clock, Wi-Fi and Bluetooth at once instead of waiting up to a minute for the
		// first time tick.
		refresh();
		mPhoneListener = PhoneListener.getInstance(getContext());
		// If a state is already known, addOnStateChangeListener calls onStateChange right away, so
		// the phone icons are set here as well.
		mPhoneListener.addOnStateChangeListener(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mPhoneListener.removeOnStateChangeListener(this);
		getContext().unregisterReceiver(mReceiver);
		// Drops a pending retract so it does not run on a detached view.
		removeCallbacks(mRetract);
	}

	@Override
	public void onStateChange(PhoneState state)
	{
		// Strength 0..100 maps to 0..5 lit bars: 59 gives 2, 100 gives 5, and airplane mode gives
		// 0.
		mSignal.mLevel = state.airplaneMode ? 0 : state.strength / 20;
		mSignal.invalidate();
		// Text is shown only for a connected mobile data link with a type inside the table; type
		// 13 gives 4G, while type 0 gives an empty text and hides the icon.
		final String data = state.mobileDataConnected && state.networkType >= 0 && state.networkType < DATA.length ? DATA[state.networkType] : "";
		mData.setText(data);
		show(mData, data.length() > 0);
		show(mRoaming, state.roaming);
		// Wi-Fi has no receiver of its own, so besides time ticks and Bluetooth broadcasts it is
		// re-read on each phone state.
		refresh();
	}

	private void refresh()
	{
		// A null NetworkInfo counts as not connected.
		final NetworkInfo wifi = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		show(mWifi, wifi != null && wifi.isConnected());
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth, which hides the icon.
		show(mBluetooth, bluetooth != null && bluetooth.isEnabled());
		// The user's 24-hour setting picks H:mm, as in 14:05, or h:mm, as in 2:05.
		mClock.setText(DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "H:mm" : "h:mm",
				System.currentTimeMillis()).toString());
	}

	private static void show(View view, boolean shown)
	{ view.setVisibility(shown ? VISIBLE : GONE); }

	// Seconds the dropped bar stays before it retracts; negative: it stays.
	public void setDropDuration(int seconds)
	{ mDropDuration = seconds; }

	// Back to the collapsed bar.
	public void clean()
	{
		removeCallbacks(mRetract);
		mDropped = false;
		invalidate();
	}

	public void drop()
	{
		// A tap while dropped restarts the timer instead of queueing a second retract.
		removeCallbacks(mRetract);
		mDropped = true;
		invalidate();
		// Zero retracts on the next turn of the message loop, and a negative value posts nothing.
		if(mDropDuration >= 0)
			postDelayed(mRetract, mDropDuration * 1000L);
	}

	public void setAllColors(int color)
	{
		// Only direct children that implement Colorful are recoloured.
		for(int i = 0; i < getChildCount(); i++)
			if(getChildAt(i) instanceof Colorful)
				((Colorful) getChildAt(i)).setColor(color);
	}

	/**
	 * Skipped children keep their layout space and visibility and are simply not drawn, so the
	 * collapsed bar shows the clock where it was laid out.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{ return (mDropped || child == mClock) && super.drawChild(canvas, child, drawingTime); }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_UP)
			drop();
		// Consuming every event, ACTION_DOWN included, is what lets the view receive the later
		// ACTION_UP.
		return true;
	}

	/**
	 * A status bar icon drawn in code: a text, signal bars, the Wi-Fi fan or the Bluetooth rune.
	 */
	public static class Icon extends View implements Colorful
	{
		/**
		 * The kind is set from StatusBarView; any value other than TEXT, BARS or WIFI draws the
		 * Bluetooth rune.
		 */
		static final int TEXT = 0, BARS = 1, WIFI = 2, BLUETOOTH = 3;

		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mDensity;
		private int mColor = Color.WHITE;
		/**
		 * Package-visible so StatusBarView can set them directly; mKind defaults to TEXT and only
		 * the BARS kind reads mLevel.
		 */
		int mKind, mLevel;
		private String mText = "";

		public Icon(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mDensity = context.getResources().getDisplayMetrics().density;
			mPaint.setTextSize(14 * mDensity);
			mPaint.setTypeface(WPFonts.getFontSet().getRegular());
		}

		void setText(String text)
		{
			// Equal text skips the relayout, so onStateChange can set the data text on every
			// state.
			if(text.equals(mText)) return;
			mText = text;
			// onMeasure uses the text width, so a new text needs a new layout and not just a
			// redraw.
			requestLayout();
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			final int size = (int) (20 * mDensity);
			// A text icon is its text width plus 3 dp on each side; the other kinds are 20 dp
			// squares.
			final int width = mKind == TEXT ? (int) (mPaint.measureText(mText) + 6 * mDensity) : size;
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
		}

		@Override
		protected void onDraw(Canvas c)
		{
			final float w = getWidth(), h = getHeight(), d = mDensity;
			// setColor also resets any alpha the bar loop left on the shared Paint.
			mPaint.setColor(mColor);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(1.5F * d);
			// ascent is negative, so a baseline at (h - ascent - descent) / 2 centres the glyph
			// box vertically.
			if(mKind == TEXT)
				c.drawText(mText, 3 * d, (h - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
			else if(mKind == BARS)
			{
				// Five bars growing to the right; those above the level are faint.
				final float bar = (w - 2 * d) / 5;
				for(int i = 0; i < 5; i++)
				{
					// Bars below the level are opaque: with level 2, bars 0 and 1 are solid and
					// bars 2 to 4 are faint at alpha 64.
					mPaint.setAlpha(i < mLevel ? 255 : 64);
					// Every bar ends at 75% of the height and each starts 9% higher than the last,
					// from 65% for the first to 29% for the fifth; each fills 70% of its slot,
					// which leaves a gap.
					c.drawRect(d + i * bar, h * (0.65F - 0.09F * i), d + i * bar + bar * 0.7F, h * 0.75F, mPaint);
				}
			}
			else if(mKind == WIFI)
			{
				// Three arcs over a dot.
				final float cx = w / 2, base = h * 0.75F;
				// The dot of radius d sits just above the base point, which is the common centre
				// of the arcs.
				c.drawCircle(cx, base - d, d, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				for(int i = 1; i <= 3; i++)
				{
					final float r = h * 0.17F * i;
					// A 90-degree sweep from 225 degrees covers the top quarter of each circle,
					// centred on straight up; the radii grow by 17% of the height.
					c.drawArc(new RectF(cx - r, base - r, cx + r, base + r), 225, 90, false, mPaint);
				}
			}
			else
			{
				// The rune is one stroked path kept within 15% of the height on either side of the
				// centre line.
				final float l = w / 2 - h * 0.15F, r = w / 2 + h * 0.15F, m = w / 2;
				final Path rune = new Path();
				rune.moveTo(l, h * 0.35F);
				rune.lineTo(r, h * 0.6F);
				rune.lineTo(m, h * 0.75F);
				rune.lineTo(m, h * 0.25F);
				rune.lineTo(r, h * 0.4F);
				rune.lineTo(l, h * 0.65F);
				mPaint.setStyle(Paint.Style.STROKE);
				c.drawPath(rune, mPaint);
			}
		}

		@Override
		public void setColor(int color)
		{ mColor = color; invalidate(); }

		@Override
		public int getColor()
		{ return mColor; }
	}
}
