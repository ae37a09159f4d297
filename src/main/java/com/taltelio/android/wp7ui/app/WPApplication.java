package com.taltelio.android.wp7ui.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.taltelio.android.wp7ui.WPFonts;

import java.util.HashMap;

/**
 * Application base of apps using the WP7 widgets: it loads the fonts and holds the
 * telephony listener and the broadcast receivers of the status bar's state listeners.
 */
public class WPApplication extends Application
{
	private final HashMap<Class<?>, BroadcastReceiver> mReceivers = new HashMap<Class<?>, BroadcastReceiver>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		WPFonts.setFonts(getAssets());
	}

	public void listenTelephone(TelephonyManager manager, PhoneStateListener listener)
	{
		manager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY
				| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
	}

	// Registers the receiver of owner; one registered before by the same owner is replaced.
	public void registerReceiver(Class<?> owner, BroadcastReceiver receiver, IntentFilter filter)
	{
		final BroadcastReceiver old = mReceivers.put(owner, receiver);
		if(old != null)
			unregisterReceiver(old);
		// The filters hold other apps' broadcasts too, which need an exported receiver.
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, RECEIVER_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
}
