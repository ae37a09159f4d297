package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taltelio.android.wp7ui.app.WPApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PhoneListener extends StateListener<PhoneState>
{
	// Name of this class
	protected static String TAG = PhoneListener.class.getSimpleName();
	
	/**
	 * This flag is set only by getInstance; reading it does not create an instance.
	 */
	private static boolean mInitialised = false;

	// Constants
	
	// SIM Card Types
    // SIM IMSI types
    public static final int ICC_TYPE_UNKNOWN = 0;
    public static final int ICC_TYPE_NO_ICC = 1;
    public static final int ICC_TYPE_2G = 2;
    public static final int ICC_TYPE_3G = 3;

    // custom for sprint titan-lite
    public static final int ICC_TYPE_TITAN_LITE_SIM_CARD = 4;
    
    // Sprint phone service name
	public static final String SPRINT_SERVICE = "sprint";
	
	// Action given by CM7 to get signal strength
	public static final String ACTION_SIGNAL_DBM_CHANGED = "com.cyanogenmod.intent.action.DBM_SIGNAL_CHANGED";

    public static final int PHONE_SIGNAL_IS_NULL = 2;

    public static final int PHONE_SIGNAL_IS_AIRPLANE_MODE = 1;
    public static final int PHONE_SIGNAL_IS_NORMAL = 0;

    public static final int PRECISE_CALL_STATE_IDLE = 1;
    public static final int PRECISE_CALL_STATE_ACTIVE = 2;
    public static final int PRECISE_CALL_STATE_HOLDING = 3;
    public static final int PRECISE_CALL_STATE_DIALING = 4;
    public static final int PRECISE_CALL_STATE_ALERTING = 5;
    public static final int PRECISE_CALL_STATE_INCOMING = 6;
    public static final int PRECISE_CALL_STATE_WAITING = 7;
    public static final int PRECISE_CALL_STATE_DISCONNECTED = 8;
    public static final int PRECISE_CALL_STATE_DISCONNECTING = 9;
    
    // Fields and values for the signal strength intents extra's
    public static final String EXTRA_SIGNAL_STATUS = "signal_status";
    public static final String EXTRA_DBM = "dbm";

    // Intent broadcast actions
    public static final String MPDP_CONNECTIVITY_ACTION = "com.motorola.android.net.conn.CONNECTIVITY_CHANGE";

	// Strings for signal strength
    /**
     * SIGNAL_STRENGTH_NONE_OR_UNKNOWN is a backport of the SIGNAL_STRENGTH_NONE
     * constant.
     * 
     * @see SIGNAL_STRENGTH_NAMES
     */
    public static final int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0;
    /**
     * SIGNAL_STRENGTH_POOR is a backport of the SIGNAL_STRENGTH_POOR constant.
     * 
     * @see SIGNAL_STRENGTH_NAMES
     */
    public static final int SIGNAL_STRENGTH_POOR = 1;
    /**
     * SIGNAL_STRENGTH_MODERATE is a backport of the SIGNAL_STRENGTH_MODERATE
     * constant.
     * 
     * @see SIGNAL_STRENGTH_NAMES
     */
    public static final int SIGNAL_STRENGTH_MODERATE = 2;
    /**
     * SIGNAL_STRENGTH_GOOD is a backport of the SIGNAL_STRENGTH_GOOD constant.
     * 
     * @see SIGNAL_STRENGTH_NAMES
     */
    public static final int SIGNAL_STRENGTH_GOOD = 3;
    /**
     * SIGNAL_STRENGTH_GREAT is a backport of the SIGNAL_STRENGTH_GREAT
     * constant.
     * 
     * @see SIGNAL_STRENGTH_NAMES
     */
    public static final int SIGNAL_STRENGTH_GREAT = 4;

    /**
     * Provides verbose names for the constants defining signal strength.
     */
	private static final String[] SIGNAL_STRENGTH_NAMES =
	{
		"none", "poor", "moderate", "good", "great"
	};

    /**
     * Name of the field NUM_SIGNAL_STRENGTH_BINS, which represents the amount
     * of signal strength icons/measurements that a specific phone/OEM allows.
     */
    public static final String NUM_SIGNAL_STRENGTH_BINS_FIELD = "NUM_SIGNAL_STRENGTH_BINS";

	/**
	 * RSSI_LEVEL and NUM_SIGNAL_STRENGTH_BINS form the 5/4 ratio used to scale 0 to 4 levels onto
	 * 0 to 5 bars.
	 */
	public static final int RSSI_LEVEL = 4;
    public static final int NUM_SIGNAL_STRENGTH_BINS = 5;
    
    public static final int TYPE_MOBILE_MMS = 2;
    public static final int TYPE_MOBILE_SUPL = 3;
    public static final int TYPE_MOBILE_DUN = 4;
    public static final int TYPE_MOBILE_HIPRI = 5;
    public static final int TYPE_WIMAX = 6;
    public static final int TYPE_BLUETOOTH = 7;
    public static final int TYPE_DUMMY = 8;
    public static final int TYPE_ETHERNET = 9;
    
    public static final int NETWORK_CLASS_4_G = 3;
	public static final int NETWORK_CLASS_3_G = 2;
	public static final int NETWORK_CLASS_2_G = 1;
	public static final int NETWORK_CLASS_UNKNOWN = 0;

	private static final int STYLE_HIDE = 0;
	private static final int STYLE_SHOW = 1;
	private static final int STYLE_SHOW_DBM = 2;

	public static final int UNKNOWN_RSSI = 99;
	
	private static final int MAX_RSSI = 32;
	private static final int MIN_RSSI = 5;
	
	/**
	 * All of the broadcast actions I want to listen to in the broadcast
	 * receiver of this class.
	 */
	private static final IntentFilter mFilter;
	/**
	 * One filter is built once and shared by all instances.
	 */
	static
	{
		mFilter = new IntentFilter();
		
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		// WiMAX
		mFilter.addAction("android.net.wimax.SIGNAL_LEVEL_CHANGED");
		mFilter.addAction("android.net.wimax.WIMAX_STATE_CHANGE");
		mFilter.addAction("android.net.wimax.WIMAX_STATUS_CHANGED");
		// HTC WiMAX
		mFilter.addAction("com.htc.net.wimax.STATE_CHANGE");
		mFilter.addAction("com.htc.net.wimax.SCAN_RESULTS_AVAILABLE");
		mFilter.addAction("com.htc.net.wimax.WIMAX_ENABLED_CHANGED");
		mFilter.addAction("com.htc.net.FourG.NETWORK_IDS_CHANGED");
		mFilter.addAction("com.htc.net.wimax.RSSI_CHANGED");
		mFilter.addAction("com.htc.net.FourG.RSSI_CHANGED");
		// CyanogenMOD RSSI
		mFilter.addAction(ACTION_SIGNAL_DBM_CHANGED);
		// Airplane Mode LiveListener
		mFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// Phone
		mFilter.addAction("android.intent.action.SERVICE_STATE");
		mFilter.addAction("android.intent.action.SIG_STR");
		// LG Intent's
		mFilter.addAction("com.lge.ims.action.AIRPLANE_MODE_ON");
		mFilter.addAction("com.lge.ims.action.MOBILE_NETWORK_DISABLE");
	}

	private final Context mContext;
	private final WPApplication mApplication;
	private static PhoneListener mInstance;

	private static final int mHspaDataId;
	private static boolean mHspaDataDistinguishable;
	/**
	 * This is evaluated once per process. A missing or unreadable resource leaves HSPA data marked
	 * as indistinguishable.
	 */
	static
	{
		// Determine HSPA capabilities.
		mHspaDataId = Resources.getSystem().getIdentifier("config_hspa_data_distinguishable", "bool", "android");
		// getIdentifier returns 0 when the resource does not exist on this platform build. In that
		// case the lookup is skipped and the flag stays false.
		if (mHspaDataId != 0)
		{
			try
			{
				mHspaDataDistinguishable = Resources.getSystem().getBoolean(mHspaDataId);
			}
			catch (Resources.NotFoundException e)
			{
				mHspaDataDistinguishable = false;
			}
		}
		else
		{
			mHspaDataDistinguishable = false;
		}
	}
	
	public static final boolean isHspaDistinguishable()
	{
		return mHspaDataDistinguishable;
	}
	
	// Wi-Fi/WiMax
	/**
	 * Whether or not WiMAX is enabled dependant on the settings stored for it.
	 */
	private boolean mWimaxEnabled = WimaxSettingsHelper.isWimaxEnabledByDefault();
	
	/**
	 * Whether or not WiMAX is actually connected; this is useful if you
	 * didn't have WiMAX enabled by default, but WiMAX is connected.
	 */
	private boolean mIsWimaxConnected = false;
	/**
	 * The signal strength that WiMax has
	 */
	private int mWimaxSignal = 0;
    /**
     * Last signal strength level in bars.
     */
	private int mLastWimaxSignalLevel = -1;
	/**
	 * The WiMax state
	 */
	private int mWimaxState = 0;
	/**
	 * The WiMax extra state
	 */
	private int mWimaxExtraState = 0;

    // CyanogenMOD signal strength
	/**
	 * The current signal strength in dBm as broadcast by CyanogenMod.
	 * This only works on CyanogenMod.
	 */
	private int mCM7Dbm = 0;
	/**
	 * Whether or not this ROM supports CM7 DBM broadcasting; if this is
	 * false, you shouldn't use the mCM7Dbm field ever, since that is
	 * just 0 always. The default value is ofcourse false.
	 */
	private boolean mCM7 = false;

    /**
     * Whether or not call forwarding is indicated.
     */
    private boolean mCallForwarding = false;

    /**
     * The current signal strength for this phone.
     */
	private int mStrength = 0;
	
	/**
	 * The state of the phone
	 */
	private int mServiceState;

	/**
	 * The current network type; this is used for LTE.
	 */
	private int mNetworkType = PhoneState.NETWORK_TYPE_UNKNOWN;
	
	/**
	 * Private connectivity manager that we use to query the connectivity state.
	 */
	private ConnectivityManager mConnectivityManager;
	
	private TelephonyManager mTelephoneManager;
	
	private WimaxSettingsHelper mWimaxHelper;
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null) return;
			final String action = intent.getAction();
			final boolean isWimaxAction = (action != null) & (action.equals("android.net.wimax.WIMAX_STATUS_CHANGED") || action.equals("android.net.wimax.SIGNAL_LEVEL_CHANGED") || action.equals("android.net.wimax.WIMAX_STATE_CHANGE"));
			// Intents that match neither the WiMAX nor the CM7 actions still trigger an update
			// when live. That is how connectivity, airplane mode and service state broadcasts
			// refresh the state.
			if(isWimaxAction || action.equals("com.htc.net.wimax.RSSI_CHANGED") || action.equals("com.htc.net.wimax.WIMAX_ENABLED_CHANGED") || action.equals("com.htc.net.wimax.SCAN_RESULTS_AVAILABLE") || action.equals("com.htc.net.wimax.STATE_CHANGE"))
			{
				updateWiMAX(intent);
			}
			else if(action != null && action.equals(ACTION_SIGNAL_DBM_CHANGED))
			{
				updateCM7(intent);
			}

			// Update with the new information
			if(mLive) postUpdate();
		}
	};
	
	private final PhoneStateListener mInternalStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi)
		{
			mCallForwarding = cfi;
			// Update with the new information
			if(mLive) postUpdate();
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Update with the new information
			if(mLive) postUpdate();
		}
		@Override
		public void onDataActivity(int state)
		{
			// Update with the new information
			if(mLive) postUpdate();
		}
		@Override
		public void onDataConnectionStateChanged(int state, int networkType)
		{
			// Update with the new information
			if(mLive) postUpdate();
		}
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			int strength = 0;
	        // The order decides which reading wins. The generic getLevel method, when present, is
	        // used for every network. The Samsung bar is used only for GSM signals. LTE is tried
	        // before EVDO and CDMA.
	        if(mGetLevel != null) {
	            Log.d(TAG, "Signal type: GENERIC");
	            strength = getLevel(signalStrength);
	        } else if(mGetGsmSignalBar != null && signalStrength.isGsm()) {
	            Log.d(TAG, "Signal type: GSM (Samsung)");
	            strength = getGsmSignalBar(signalStrength);
	            // A bar of zero or less is treated as missing and replaced by the ASU-derived
	            // level.
	            if (strength <= 0) {
	                strength = getGsmLevel(signalStrength);
	            }
	        } else if (isSignalLte(signalStrength) || mNetworkType == PhoneState.NETWORK_TYPE_LTE) {
	            Log.d(TAG, "Signal type: LTE");
	            strength = getLteLevel(signalStrength);
	            if (strength <= 0) {
	                strength = getGsmLevel(signalStrength);
	            }
	        } else if (isEvdo()) {
	            Log.d(TAG, "Signal type: EVDO");
	            strength = getEvdoLevel(signalStrength);
	        } else if (isCdma(signalStrength)) {
	            Log.d(TAG, "Signal type: CDMA");
	            strength = getCdmaLevel(signalStrength);
	        } else {
	            Log.d(TAG, "Signal type: GSM");
                strength = getGsmLevel(signalStrength);
	        }

			if(isWimaxConnected()) {
				Log.d(TAG, "Wimax connected, nothing in SignalStrength...");
			} else {
				// Bar levels run from 0 to 5 here, so multiplying by 20 gives a value from 0 to
				// 100; for example, 3 bars gives 60. While WiMAX is connected, mStrength is left
				// alone so the WiMAX value set in update() is not overwritten.
				mStrength = strength * 20;
			}

			// Update with the new information
			if(mLive) postUpdate();
		}
	};
	
	/**
	 * Creates a PhoneListener and attaches its listeners; instances
	 * may also be requested through {@code getInstance }.
	 * @param context The context used in order to listen to states.
	 */
	public PhoneListener(Context context)
	{
		super();
		
		mContext = context;
		// The application context must be a WPApplication, or this cast throws ClassCastException.
		mApplication = (WPApplication)(context.getApplicationContext());
		
		// Initialise connectivity manager
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTelephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mWimaxHelper = new WimaxSettingsHelper(context);
		
		// Instance field initialisers have already run at this point, so the receiver and the
		// phone state listener exist before they are registered.
		attachListeners();
	}

	/**
	 * Gets the maximum number of signal strength bars that this device
	 * has; usually 4 or 5 on most phones.
	 * @param signalStrength The signal strength to test.
	 * @see {@code TelephonyManager#SIGNAL_STRENGTH_POOR }
	 * @see {@code TelephonyManager#SIGNAL_STRENGTH_MODERATE }
	 * @see {@code TelephonyManager#SIGNAL_STRENGTH_GOOD }
	 * @see {@code TelephonyManager#SIGNAL_STRENGTH_GREAT }
	 * @return The maximum number of possible signal strength bars
	 * this phone supports; if all else fails, just return the default 4
	 * that most phones will return.
	 */
	public static final int getSignalStrengthBars(SignalStrength signalStrength)
	{
		int maxSignalBars = 4;
		
		if(signalStrength == null) return maxSignalBars;

		try
		{
			final Field field = signalStrength.getClass().getDeclaredField(NUM_SIGNAL_STRENGTH_BINS_FIELD);
			if (field == null) return maxSignalBars;
			// The field counts bins including the empty level, so one is subtracted: 5 bins gives
			// 4 bars. Any failure, including a missing or inaccessible field, is logged and leaves
			// the default of 4.
			maxSignalBars = ((Integer)(field.get(signalStrength))).intValue() - 1;
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Error obtaining the max signal bars.", t);
		}
		
		return maxSignalBars;
	}
	/**
	 * Returns whether or not this phone supports WiMAX networking.
	 * @param manager The telephone manager used to check for WiMAX networks.
	 * @return Returns true if this phone supports WiMAX, otherwise returns false.
	 */
	public static final boolean hasWimaxNetworkType(TelephonyManager manager)
	{
		return getWimaxNetworkType(manager) != PhoneState.NETWORK_TYPE_UNKNOWN;
	}
	/**
	 * Gets the current WiMAX networking type that this phone uses for
	 * WiMAX; if this is not supported, just return 
	 * {@code PhoneState.NETWORK_TYPE_UNKNOWN }.
	 * @see {@code PhoneState }
	 * @param manager The telephone manager used to check for WiMAX networks.
	 * @return Return the relevant WiMAX constant.
	 */
	public static final int getWimaxNetworkType(TelephonyManager manager)
	{
		// If we have a null manager, we just want to throw back an unknown.
		if(manager == null) return PhoneState.NETWORK_TYPE_UNKNOWN;
		try
		{
			// The field is looked up on the runtime class. Because it is static, the manager
			// argument to get is ignored. A missing field returns unknown without logging.
			final Field field = manager.getClass().getDeclaredField("NETWORK_TYPE_WIMAX");
			if (field == null) return PhoneState.NETWORK_TYPE_UNKNOWN;
			
			return ((Integer)(field.get(manager))).intValue();
		}
		catch(NoSuchFieldException s)
		{
		} 
		catch (Throwable t)
		{
			Log.e(TAG, "Error obtaining NETWORK_TYPE_WIMAX.", t);
		}
		
		return PhoneState.NETWORK_TYPE_UNKNOWN; 
	}
	
	/**
	 * Gets the network class of the current network type.
	 * @see {@code android.telephony.TelephonyManager.getNetworkClass(int) }
	 * @return Returns the same int values that {@link NETWORK_CLASS_UNKNOWN},
	 * or, {@link NETWORK_CLASS_2_G}, {@link NETWORK_CLASS_3_G}, etc.
	 */
	public final int getNetworkClass()
	{
		return getNetworkClass(mTelephoneManager);
	}
	/**
	 * Gets the network class of the current network type.
	 * @see {@code android.telephony.TelephonyManager.getNetworkClass(int) }
	 * @param manager The telephone manager used get the network class.
	 * @return Returns the same int values that {@link NETWORK_CLASS_UNKNOWN},
	 * or, {@link NETWORK_CLASS_2_G}, {@link NETWORK_CLASS_3_G}, etc.
	 */
	public static final int getNetworkClass(TelephonyManager manager)
	{
		// manager must be non-null.
		int networkType = manager.getNetworkType();
		// The hasWimaxNetworkType guard matters. On a device without a WiMAX constant,
		// getWimaxNetworkType returns NETWORK_TYPE_UNKNOWN, and an unknown current network type
		// would then equal it and be classed as 4G.
		if(hasWimaxNetworkType(manager)) if(networkType == getWimaxNetworkType(manager)) return NETWORK_CLASS_4_G;
		
		if(networkType == PhoneState.NETWORK_TYPE_GPRS
			|| networkType == PhoneState.NETWORK_TYPE_EDGE
			|| networkType == PhoneState.NETWORK_TYPE_CDMA
			|| networkType == PhoneState.NETWORK_TYPE_1xRTT
			|| networkType == PhoneState.NETWORK_TYPE_IDEN)
			return NETWORK_CLASS_2_G;
		if(networkType == PhoneState.NETWORK_TYPE_UMTS
			|| networkType == PhoneState.NETWORK_TYPE_EVDO_0
			|| networkType == PhoneState.NETWORK_TYPE_EVDO_A
			|| networkType == PhoneState.NETWORK_TYPE_HSDPA
			|| networkType == PhoneState.NETWORK_TYPE_HSUPA
			|| networkType == PhoneState.NETWORK_TYPE_HSPA
			|| networkType == PhoneState.NETWORK_TYPE_EVDO_B
			|| networkType == PhoneState.NETWORK_TYPE_EHRPD)
			return NETWORK_CLASS_3_G;
		// HSPA+ and LTE
		if(networkType == PhoneState.NETWORK_TYPE_HSPAP
			|| networkType == PhoneState.NETWORK_TYPE_LTE)
			return NETWORK_CLASS_4_G;
		// If for some reason we get a network type that is not directly supported,
		// then we'll return the unknown class here.
		return NETWORK_CLASS_UNKNOWN;
	}

	/**
	 * Returns whether or not the phone is connected to a WiMAX network.
	 * @return Returns true if the current network type is WiMAX or the
	 * WiMAX network reports being connected.
	 */
	public final boolean isWimaxConnected()
	{
		// This parses as (hasType && typeMatches) ? true : mIsWimaxConnected. A matching telephony
		// network type wins; otherwise the last WiMAX state reported by connectivity decides.
		return hasWimaxNetworkType(mTelephoneManager) && (mNetworkType == getWimaxNetworkType(mTelephoneManager)) ? true : mIsWimaxConnected;
	}
	/**
	 * Determines whether or not airplane mode is enabled on this phone.
	 * @param context The context used to retrieve airplane mode state.
	 * @return Return true if airplane mode is enabled; otherwise, if the
	 * context is null, or if airplane mode isn't enabled, then return
	 * false
	 * @see {@code Settings.System.AIRPLANE_MODE_ON }
	 */
	public static final boolean isAirplaneModeOn(Context context)
	{
		return (context != null) && (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
	}
	/**
	 * Determines whether or not airplane mode is enabled on this phone.
	 * @see {@code Settings.System.AIRPLANE_MODE_ON }
	 */
	public final boolean isAirplaneModeOn()
	{
		return isAirplaneModeOn(mContext);
	}
	/**
	 * Checks if there is a connected network other than Wi-Fi.
	 * @return Returns true if there is a connection.
	 */
	public final boolean hasNetworkConnection()
	{
		boolean result = false;
		NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
		// Iterate through the NetworkInfo objects
		for(NetworkInfo i : info) // Only check mobile state
			if(!i.getTypeName().equalsIgnoreCase("WIFI")) if (i.isConnected()) result = true;
		
		return result;
	}

	public static final synchronized PhoneListener getInstance(Context context)
	{
		// Only the first context is used; later calls return the same instance whatever context
		// they pass. mInitialised is set on every call here, but calling the constructor directly
		// does not set it.
		if (mInstance == null) mInstance = new PhoneListener(context);
		mInitialised = true;
		return mInstance;
	}
	
	public static final boolean hasInitialised()
	{
		return mInitialised;
	}
	
	@Override
	protected synchronized void attachListeners()
	{
		// Register the state listener with the application
		mApplication.listenTelephone(mTelephoneManager, mInternalStateListener);
		// Register the broadcast receiver for telephony manager
		mApplication.registerReceiver(PhoneListener.class, mIntentReceiver, mFilter);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void update()
	{
		// Without a telephony manager, no new state is built and listeners are not notified.
		if(mTelephoneManager == null) return;

		boolean mobileDataConnected = false;
		NetworkInfo data = null;

		// With no connectivity manager, mobile data reads as disconnected and the previous WiMAX
		// connected flag is kept.
		if(mConnectivityManager != null) data = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if(data != null)
			mobileDataConnected = data.isConnected();

		if(mConnectivityManager != null)
		{
			final NetworkInfo wimax = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			if(wimax != null) mIsWimaxConnected = wimax.isConnected();
		}
		
		// isWimaxConnected compares against mNetworkType, which is only refreshed below, so this
		// check sees the network type from the previous update. mIsWimaxConnected was refreshed
		// just above, so that half is current. The WiMAX value replaces the telephony-derived
		// strength only while WiMAX is both enabled and connected.
		if(mWimaxEnabled && isWimaxConnected()) mStrength = mWimaxSignal;
		
		mNetworkType = mTelephoneManager.getNetworkType();

		mState = new PhoneState(mStrength, mTelephoneManager.getPhoneType(), mTelephoneManager.getSimState(), mTelephoneManager.getNetworkType(), mTelephoneManager.getDataActivity(), mTelephoneManager.getCallState(), mTelephoneManager.getDataState(), mTelephoneManager.isNetworkRoaming(), mCallForwarding, mobileDataConnected, isAirplaneModeOn());
		// Call the last update with the new data
		super.update();
	}
	@Override
	public void close(StateListener.OnStateChangeListener<PhoneState> listener)
	{
		mTelephoneManager.listen(mInternalStateListener, PhoneStateListener.LISTEN_NONE);
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered
		// with this context. The exception is swallowed so that super.close still runs, for
		// example on a second close.
		try
		{
			getContext().unregisterReceiver(mIntentReceiver);
		}
		catch(IllegalArgumentException illegal){} // Don't even log exceptions
		super.close(listener);
	}
	public Context getContext()
	{
		return mContext;
	}
	
	/**
	 * Private method that is specific to CyanogenMOD; it should update
	 * the CyanogenMOD-specific signal strength stuff, such as fields.
	 * @param intent The intent to update information from.
	 */
	private final void updateCM7(Intent intent)
	{
		// Integer.MAX_VALUE means that no dBm was given, so don't update it.
		int dbm = intent.getIntExtra(EXTRA_DBM, Integer.MAX_VALUE);
		if(dbm != Integer.MAX_VALUE)
		{
			mCM7Dbm = dbm;
			// mCM7 is only ever set, never cleared, once any dBm value has arrived.
			mCM7 = true;
		}
	}
	/**
	 * Private method to update everything related to WiMAX; this includes
	 * the WiMAX connectivity state, the WiMAX signal strength, etc.
	 * @param intent The intent to be used to update WiMAX state.
	 */
	private final void updateWiMAX(Intent intent)
	{
		if (intent == null) return;
		
	    String action = intent.getAction();
	    if (action == null)	return;

	    if("android.net.wimax.WIMAX_STATUS_CHANGED".equals(action))
	    {
	    	// A value of 3 enables and 1 disables. A missing extra defaults to 1 and so disables.
	    	// Any other value defers to the stored settings.
	    	int status = intent.getIntExtra("wimax_status", 1);
	    	switch (status)
	    	{
	        	case 3:
	        		mWimaxEnabled = true;
	        		break;
	        	case 1:
	        		mWimaxEnabled = false;
	        		break;
	        	default:
	        		mWimaxEnabled = mWimaxHelper.isWimaxEnabled();
	    	}
	    }
	    else if ("com.htc.net.wimax.WIMAX_ENABLED_CHANGED".equals(action))
	    {
	    	// Here 2 and 3 enable, and 0 and 1 disable. A missing extra defaults to disabled, and
	    	// other values defer to the stored settings.
	    	int status = intent.getIntExtra("curWimaxEnabledState", 1);
	    	switch (status)
	    	{
		        case 3:
		        case 2:
		        	mWimaxEnabled = true;
		        	break;
		        case 0:
		        case 1:
		        	mWimaxEnabled = false;
		        	break;
		        default:
		        	mWimaxEnabled = mWimaxHelper.isWimaxEnabled();
	    	}
	    }
	    else if ("android.net.wimax.SIGNAL_LEVEL_CHANGED".equals(action))
	    {
	    	// The level is scaled by 25, so 4 maps to 100. A missing extra gives 0.
	    	mWimaxSignal = intent.getIntExtra("newSignalLevel", 0) * 25;
	    }
	    else if ("android.net.wimax.WIMAX_STATE_CHANGE".equals(action))
	    {
	    	mWimaxState = intent.getIntExtra("WimaxState", 0);
	    	mWimaxExtraState = intent.getIntExtra("WimaxStateDetail", 8);
	    }
	    else if ("com.htc.net.wimax.STATE_CHANGE".equals(action))
	    {
	    	mWimaxState = intent.getIntExtra("newState", 0);
	    }
	    else if ("com.htc.net.wimax.RSSI_CHANGED".equals(action))
	    {
	    	// A missing extra defaults to -200, which lands in the zero branch and then in the
	    	// helper fallback below. Levels 1 and 2 give 20 and 40; 3 and above give 100.
	    	int status = intent.getIntExtra("newRssiLevel", -200);
	    	Log.v(TAG, "WiMAX RSSI = " + status);
	    	if (status >= 3)
	    		mWimaxSignal = 100;
	    	else if (status <= 0)
	    		mWimaxSignal = 0;
	    	else
	    		mWimaxSignal = status * 20;
	    	// Any zero result, including a level that really was zero, is retried through the
	    	// helper with five bins. The helper result is scaled by 20 onto the same 0 to 100
	    	// range.
	    	if (mWimaxSignal == 0) {
	    		mWimaxSignal = mWimaxHelper.calculateSignalLevel(status, NUM_SIGNAL_STRENGTH_BINS) * 20;
	    	}
	    }
	}
	
    /* Handle LTE signal strength changes */
    private static final Class<SignalStrength> mSignalClass = SignalStrength.class;
    private static Method mGetLteRsrp = null;
    private static Method mGetLteSnr = null;
    private static Method mGetLteRssi = null;
    private static Method mGetLteRsrq = null;
    private static Method mGetLteCqi = null;
    private static Method mIsLte = null;
    private static Method mGetOemRatType = null;
    private static Method mGetLteLevel = null;
    private static Method mGetLteDbm = null;
    private static Method mGetLteAsuLevel = null;
    private static Method mGetLevel = null;
    private static Method mGetGsmSignalBar = null;

	static {
        getLteMethods();
    }

    /**
     * Each method is looked up once, at class load. Any method not present on this device stays
     * null, and callers check for null before invoking and fall back to other measures.
     */
    private static final void getLteMethods() {

        if (mSignalClass != null) {

            try {
                mGetGsmSignalBar = mSignalClass.getMethod("getGsmSignalBar");
                if (mGetGsmSignalBar != null) {
                    mGetGsmSignalBar.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLteRsrp = mSignalClass.getMethod("getLteRsrp");
                if (mGetLteRsrp != null) {
                    mGetLteRsrp.setAccessible(true);
                 }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLteSnr = mSignalClass.getMethod("getLteSnr");
                if (mGetLteSnr != null) {
                    mGetLteSnr.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLteRssi = mSignalClass.getMethod("getLteRssi");
                if (mGetLteRssi != null) {
                    mGetLteRssi.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLteRsrq = mSignalClass.getMethod("getLteRsrq");
                if (mGetLteRsrq != null) {
                    mGetLteRsrq.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLteCqi = mSignalClass.getMethod("getLteCqi");
                if (mGetLteCqi != null) {
                    mGetLteCqi.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }
            try {
                mIsLte = mSignalClass.getMethod("isLte");
                if (mIsLte != null) {
                    mIsLte.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLteLevel = mSignalClass.getMethod("getLteLevel");
                if (mGetLteLevel != null) {
                    mGetLteLevel.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }
            try {
                mGetLteDbm = mSignalClass.getMethod("getLteDbm");
                if (mGetLteDbm != null) {
                    mGetLteDbm.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }
            try {
                mGetLteAsuLevel = mSignalClass.getMethod("getLteAsuLevel");
                if (mGetLteAsuLevel != null) {
                    mGetLteAsuLevel.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }

            try {
                mGetLevel = mSignalClass.getMethod("getLevel");
                if (mGetLevel != null) {
                    mGetLevel.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
            }
        }
    }

    public static final boolean isSignalLte(SignalStrength signalStrength) {
        boolean result = false;
        if (mIsLte != null) {
            try {
                result = (Boolean)(mIsLte.invoke(signalStrength));
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static final int getLevel(SignalStrength signalStrength) {
        int result = 0;
        if (mGetLevel != null) {
            try {
                result = (Integer)(mGetLevel.invoke(signalStrength));
            } catch (Exception e) {
            }
        }
        // This scales a 0 to 4 level onto 0 to 5 bars using integer division: 4 gives 5, 3 gives
        // 3, 2 gives 2 and 1 gives 1. A missing method or a failed call gives 0.
        return result * NUM_SIGNAL_STRENGTH_BINS / RSSI_LEVEL;
    }
    
    public static final boolean isNetworkAvailable(Context context) {
      // The context must be non-null.
      return isNetworkAvailable((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static final boolean isNetworkAvailable(ConnectivityManager connectivity) {
          boolean ret = false;
          if (connectivity != null) {
              NetworkInfo[] netInfo = connectivity.getAllNetworkInfo();
              if (netInfo != null) {
                  for (NetworkInfo ni : netInfo) {
                      // This returns true on the first connected network of any type. A null
                      // manager or a null array gives false.
                      if (ni.getState() == NetworkInfo.State.CONNECTED) {
                          return true;
                      }
                  }
              }
          }
          return ret;
    }

    /**
     * check if there is a Data Connection
     *
     * @return true if connected, false otherwise.
     */
    public final boolean isOnline() {
        return isOnline(mConnectivityManager);
    }

    public static final boolean isOnline(ConnectivityManager connectivity) {
        boolean ret = false;
        if(connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if(activeNetwork != null) {
                ret = activeNetwork.isConnectedOrConnecting();
            }
        }
        return ret;
    }

    /**
     * check if there is a mobile Data Connection
     *
     * @return true if connected, false otherwise.
     */
    public final boolean isMobileOnline() {
        return isMobileOnline(mConnectivityManager);
    }

    public static final boolean isMobileOnline(ConnectivityManager connectivity) {
        boolean ret = false;
        if(connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if(activeNetwork != null) {
                // A connecting network counts as online here.
                ret = activeNetwork.isConnectedOrConnecting();
                // The result is true only when the active network is of mobile type; an active
                // Wi-Fi or WiMAX network gives false.
                ret = ret && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        return ret;
    }

    public static final boolean isNetworkTypeAvailable(ConnectivityManager connectivity, int activeType) {
        boolean ret = false;
        if(connectivity != null) {
            NetworkInfo[] allNetwork = connectivity.getAllNetworkInfo();
            if(allNetwork != null) {
                for(NetworkInfo info : allNetwork) {
                    // This matches on NetworkInfo.getSubtype, so activeType must be a subtype
                    // value, not a ConnectivityManager type.
                    if(info.getSubtype() == activeType) {
                        return true;
                    }
                }
            }
        }
        return ret;
    }

    public final boolean isNetworkTypeAvailable(int activeType) {
        return isNetworkTypeAvailable(mConnectivityManager, activeType);
    }

    /**
     * hasLteMethods needs all five LTE getters, whereas hasALteMethod below needs only one of
     * them.
     */
    public static final boolean hasLteMethods() {
        return mGetLteRsrp != null && mGetLteSnr != null && mGetLteRssi != null &&
                mGetLteRsrq != null && mGetLteCqi != null;
    }
    /**
     * This is true only when all four of getLteLevel, getLteDbm, getLteAsuLevel and getLevel were
     * found.
     */
    public static final boolean isGalaxyNexus() {
         return mGetLteLevel != null && mGetLteDbm != null &&
                 mGetLteAsuLevel != null && mGetLevel != null;
    }

    public static final boolean hasALteMethod() {
        return mGetLteRsrp != null || mGetLteSnr != null || mGetLteRssi != null ||
                mGetLteRsrq != null || mGetLteCqi != null;
    }

    public static final int getLteLevel (SignalStrength signalStrength) {
        if (mGetLteLevel != null) {
            int level = -1;
            try {
                level = (Integer)(mGetLteLevel.invoke(signalStrength));
            } catch (Exception e) {
            }
            // A level of 0, or a failed call, falls through to computing bars from RSRP and SNR,
            // so a reported zero is recomputed rather than returned.
            if (level > 0) return level * NUM_SIGNAL_STRENGTH_BINS / RSSI_LEVEL;
        }

        // These defaults act as out-of-range markers. An RSRP of 99 and an SNR of 301 map to -1
        // (unavailable) below, and an RSSI of -43 matches no RSSI branch and leaves 0 bars.
        int rsrp = 99;
        int snr = 301;
        int rssi = -43;
        int rssiIconLevel = 0;
        int rsrpIconLevel = -1;
        int snrIconLevel = -1;
        if (mGetLteRsrp != null) {
            try {
                rsrp = (Integer)(mGetLteRsrp.invoke(signalStrength));
            } catch (Exception e) {
            }
        }

        // The RSRP thresholds in dBm give 0 to 5 bars; for example, -100 gives 3. Values above -44
        // or below -140 stay at -1 and count as unavailable.
        if      (rsrp >  -44) rsrpIconLevel = -1;
        else if (rsrp >= -85) rsrpIconLevel = 5;
        else if (rsrp >= -93) rsrpIconLevel = 4;
        else if (rsrp >= -101) rsrpIconLevel = 3;
        else if (rsrp >= -109) rsrpIconLevel = 2;
        else if (rsrp >= -115) rsrpIconLevel = 1;
        else if (rsrp >= -140) rsrpIconLevel = 0;

        if (mGetLteSnr != null) {
            try {
                snr = (Integer)(mGetLteSnr.invoke(signalStrength));
            } catch (Exception e) {
            }
        }
        // The SNR thresholds give 0 to 5 bars; for example, 50 gives 4. Values above 300 or below
        // -200 stay at -1.
        if      (snr >   300) snrIconLevel = -1;
        else if (snr >= 130) snrIconLevel = 5;
        else if (snr >= 45) snrIconLevel = 4;
        else if (snr >= 10) snrIconLevel = 3;
        else if (snr >= -30) snrIconLevel = 2;
        else if (snr >= -100) snrIconLevel = 1;
        else if (snr >= -200) snrIconLevel = 0;

        /* Choose a measurement type to use for notification */
        if (snrIconLevel != -1 && rsrpIconLevel != -1) {
            /* The number of bars displayed shall be the smaller of bars associated
             * with LTE RSRP and the LTE RS SNR
             */
            return (rsrpIconLevel < snrIconLevel ? rsrpIconLevel : snrIconLevel);
        }

        // This is reached only when at most one of RSRP and SNR gave a level, so that one is
        // returned alone. When both are valid, the smaller wins; for example, RSRP -100 (3) with
        // SNR 150 (5) gives 3.
        if (snrIconLevel != -1) return snrIconLevel;

        if (rsrpIconLevel != -1) return rsrpIconLevel;

        /* Fall back to the LTE RSSI */
        if (mGetLteRssi != null) {
            try {
                rssi = (Integer)(mGetLteRssi.invoke(signalStrength));
            } catch (Exception e) {
            }
        }
        // In the RSSI fallback, values above 63 give 0 bars. Negative values, including the -43
        // default, match no branch and also give 0. For example, 9 gives 4.
        if      (rssi > 63) rssiIconLevel = 0;
        else if (rssi >= 12) rssiIconLevel = 5;
        else if (rssi >= 8) rssiIconLevel = 4;
        else if (rssi >= 5) rssiIconLevel = 3;
        else if (rssi >= 3) rssiIconLevel = 2;
        else if (rssi >= 0) rssiIconLevel = 1;
        return rssiIconLevel;
    }

    public static final int getEvdoLevel(SignalStrength signalStrength) {

        int evdoLevel = 0;
        // signalStrength must be non-null here, and likewise in getCdmaLevel and getGsmLevel.
        int evdoDbm = signalStrength.getEvdoDbm();
        int evdoSnr = signalStrength.getEvdoSnr();
        int levelEvdoDbm = 0;
        int levelEvdoSnr = 0;

        if (evdoDbm >= -65) levelEvdoDbm = 5;
        else if (evdoDbm >= -75) levelEvdoDbm = 4;
        else if (evdoDbm >= -90) levelEvdoDbm = 3;
        else if (evdoDbm >= -105) levelEvdoDbm = 2;
        else if (evdoDbm >= -120) levelEvdoDbm = 1;
        else levelEvdoDbm = 0;

        if (evdoSnr >= 7) levelEvdoSnr = 5;
        else if (evdoSnr >= 5) levelEvdoSnr = 4;
        else if (evdoSnr >= 3) levelEvdoSnr = 3;
        else if (evdoSnr >= 2) levelEvdoSnr = 2;
        else if (evdoSnr >= 1) levelEvdoSnr = 1;
        else levelEvdoSnr = 0;

        // The weaker of the two measures sets the bars; for example, -80 dBm (3) with an SNR of 6
        // (4) gives 3.
        evdoLevel = (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
        return evdoLevel;
    }

	/**
	 * Returns whether or not WiMAX is currently enabled, as last reported
	 * by the WiMAX broadcasts or the stored settings.
	 * <p>
	 * To check whether or not WiMAX is actually connected, consider checking the method
	 * {@link #isWimaxConnected()}
	 * </p>
	 * @return Returns true if WiMAX is enabled.
	 */
	public final boolean isWimaxEnabled()
	{
		return mWimaxEnabled;
	}

    public static final int getCdmaLevel(SignalStrength signalStrength) {

        int cdmaDbm = signalStrength.getCdmaDbm();
        int cdmaEcio = signalStrength.getCdmaEcio();
        int levelDbm = 0;
        int levelEcio = 0;
        int cdmaLevel = 0;

        if (cdmaDbm >= -75) levelDbm = 5;
        else if (cdmaDbm >= -85) levelDbm = 4;
        else if (cdmaDbm >= -95) levelDbm = 3;
        else if (cdmaDbm >= -100) levelDbm = 2;
        else if (cdmaDbm >= -105) levelDbm = 1;
        else levelDbm = 0;

        // Ec/Io are in dB*10
        if (cdmaEcio >= -90) levelEcio = 5;
        else if (cdmaEcio >= -110) levelEcio = 4;
        else if (cdmaEcio >= -130) levelEcio = 3;
        else if (cdmaEcio >= -150) levelEcio = 2;
        else if (cdmaEcio >= -170) levelEcio = 1;
        else levelEcio = 0;

        // As for EVDO, the lower of the dBm and Ec/Io levels wins. For example, -90 dBm (3) with
        // an Ec/Io of -100, which is -10 dB (5), gives 3.
        cdmaLevel = (levelDbm < levelEcio) ? levelDbm : levelEcio;
        return cdmaLevel;
    }

    public static final int getGsmSignalBar(SignalStrength signalStrength) {
        int result = 0;
        if (mGetGsmSignalBar != null) {
            try {
                result = (Integer)(mGetGsmSignalBar.invoke(signalStrength));
            } catch (Exception e) {
            }
            // This is the same 4-to-5 scaling as getLevel; for example, 4 becomes 5 and 3 becomes
            // 3 (15 / 4). It is applied only when the method exists, and a failed call stays at 0.
            result = result * 5 / 4;
        }
        return result;
    }
    public static final int getGsmLevel(SignalStrength signalStrength) {

        int asu;
        int level = signalStrength.getGsmSignalStrength();
        // The value is GSM ASU, where 99 means unknown. Values from 0 to 2, and 99, give no bars;
        // 12 and above give 5.
        if (level <= 2 || level == 99) {
            asu = 0;
        } else if (level >= 12) asu = 5;
        else if (level >= 8) asu = 4;
        else if (level >= 5) asu = 3;
        else if (level >= 4) asu = 2;
        else asu = 1;

        // Taking the maximum lets a vendor bar reading raise the ASU-derived level but never lower
        // it.
        return Math.max(asu, getGsmSignalBar(signalStrength));
    }

    public static final boolean isCdma(SignalStrength signalStrength) {
        // A null SignalStrength counts as not CDMA.
        return (signalStrength != null) && !(signalStrength.isGsm());
    }

    public final boolean isLte() {
        return mNetworkType == PhoneState.NETWORK_TYPE_LTE;
    }

    public final boolean isEvdo() {
        return mNetworkType == PhoneState.NETWORK_TYPE_EVDO_0 || mNetworkType == PhoneState.NETWORK_TYPE_EVDO_A
                    || mNetworkType == PhoneState.NETWORK_TYPE_EVDO_B;
    }
}
