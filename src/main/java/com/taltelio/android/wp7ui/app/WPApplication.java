package com.taltelio.android.wp7ui.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.taltelio.android.wp7ui.WPFonts;

/**
 * Application base of apps using the WP7 widgets: it loads the fonts and registers the
 * telephony listener and the broadcast receivers of the status bar's state listeners.
 */
public class WPApplication extends Application
{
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

	// Registers the receiver of the state listener class owner.
	public void registerReceiver(Class<?> owner, BroadcastReceiver receiver, IntentFilter filter)
	{ registerReceiver(receiver, filter); }
}
