/*
 * An immutable snapshot of the radio state handed to status bar listeners. It holds the signal
 * strength scaled to 0..100, raw TelephonyManager codes and four flags. The NETWORK_TYPE_*
 * constants copy TelephonyManager's values, so a networkType can be compared with them or used as
 * an index, as StatusBarView does with its table of data texts.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.telephony.TelephonyManager;

/**
 * The state of the phone's radio as PhoneListener sees it.
 */
public class PhoneState
{
	/**
	 * These copy the platform codes so callers can name network types through PhoneState alone.
	 */
	public static final int NETWORK_TYPE_UNKNOWN = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	public static final int NETWORK_TYPE_GPRS = TelephonyManager.NETWORK_TYPE_GPRS;
	public static final int NETWORK_TYPE_EDGE = TelephonyManager.NETWORK_TYPE_EDGE;
	public static final int NETWORK_TYPE_UMTS = TelephonyManager.NETWORK_TYPE_UMTS;
	public static final int NETWORK_TYPE_CDMA = TelephonyManager.NETWORK_TYPE_CDMA;
	public static final int NETWORK_TYPE_EVDO_0 = TelephonyManager.NETWORK_TYPE_EVDO_0;
	public static final int NETWORK_TYPE_EVDO_A = TelephonyManager.NETWORK_TYPE_EVDO_A;
	public static final int NETWORK_TYPE_1xRTT = TelephonyManager.NETWORK_TYPE_1xRTT;
	public static final int NETWORK_TYPE_HSDPA = TelephonyManager.NETWORK_TYPE_HSDPA;
	public static final int NETWORK_TYPE_HSUPA = TelephonyManager.NETWORK_TYPE_HSUPA;
	public static final int NETWORK_TYPE_HSPA = TelephonyManager.NETWORK_TYPE_HSPA;
	public static final int NETWORK_TYPE_IDEN = TelephonyManager.NETWORK_TYPE_IDEN;
	public static final int NETWORK_TYPE_EVDO_B = TelephonyManager.NETWORK_TYPE_EVDO_B;
	public static final int NETWORK_TYPE_LTE = TelephonyManager.NETWORK_TYPE_LTE;
	public static final int NETWORK_TYPE_EHRPD = TelephonyManager.NETWORK_TYPE_EHRPD;
	public static final int NETWORK_TYPE_HSPAP = TelephonyManager.NETWORK_TYPE_HSPAP;

	// Signal strength 0..100.
	public final int strength;
	// TelephonyManager values.
	public final int phoneType, simState, networkType, dataActivity, callState, dataState;
	/**
	 * When airplaneMode is set, StatusBarView shows no signal bars, whatever strength holds.
	 */
	public final boolean roaming, callForwarding, mobileDataConnected, airplaneMode;

	/**
	 * The values are taken by position, and neighbouring ints and booleans share types, so swapped
	 * arguments still compile.
	 */
	public PhoneState(int strength, int phoneType, int simState, int networkType, int dataActivity, int callState,
			int dataState, boolean roaming, boolean callForwarding, boolean mobileDataConnected, boolean airplaneMode)
	{
		this.strength = strength;
		this.phoneType = phoneType;
		this.simState = simState;
		this.networkType = networkType;
		this.dataActivity = dataActivity;
		this.callState = callState;
		this.dataState = dataState;
		this.roaming = roaming;
		this.callForwarding = callForwarding;
		this.mobileDataConnected = mobileDataConnected;
		this.airplaneMode = airplaneMode;
	}
}
