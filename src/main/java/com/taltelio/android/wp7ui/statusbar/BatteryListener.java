/*
 * Keeps one process-wide listener that registers a battery-change receiver on the application
 * context when it is first created. Each broadcast becomes a new BatteryState from the level and
 * scale extras, with -1 when an extra is missing. While live, that state is passed to every
 * registered listener.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows the battery through the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryListener extends StateListener<BatteryState>
{
	private static BatteryListener mInstance;

	private final Context mContext;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mState = new BatteryState(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
					intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
			// When not live the state is still stored, so addOnStateChangeListener can hand a new
			// listener the latest value.
			if(mLive) update();
		}
	};

	private BatteryListener(Context context)
	{
		// The single instance keeps the application context rather than the caller's, so it holds
		// no activity.
		mContext = context.getApplicationContext();
		attachListeners();
	}

	public static synchronized BatteryListener getInstance(Context context)
	{
		if(mInstance == null) mInstance = new BatteryListener(context);
		return mInstance;
	}

	@Override
	protected void attachListeners()
	{ mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); }
}
