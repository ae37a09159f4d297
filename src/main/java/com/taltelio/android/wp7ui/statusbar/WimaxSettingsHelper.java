package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * WiMAX settings of the phones that have it (false/0 on the others).
 */
public class WimaxSettingsHelper
{
	private final Context mContext;

	public WimaxSettingsHelper(Context context)
	{ mContext = context; }

	// Whether the platform is configured with WiMAX on.
	public static boolean isWimaxEnabledByDefault()
	{
		final int id = Resources.getSystem().getIdentifier("config_wimaxEnabled", "bool", "android");
		return id != 0 && Resources.getSystem().getBoolean(id);
	}

	// Whether the user switched WiMAX on.
	public boolean isWimaxEnabled()
	{ return Settings.Secure.getInt(mContext.getContentResolver(), "wimax_on", 0) != 0; }

	// Signal level in [0, numLevels) from an RSSI in dBm.
	public int calculateSignalLevel(int rssi, int numLevels)
	{ return WifiManager.calculateSignalLevel(rssi, numLevels); }
}
