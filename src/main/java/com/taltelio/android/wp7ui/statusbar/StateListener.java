package com.taltelio.android.wp7ui.statusbar;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A source of state S (battery, phone...) that hands each new state to its listeners
 * on the UI thread.
 */
public abstract class StateListener<S>
{
	public static interface OnStateChangeListener<S>
	{ public void onStateChange(S state); }

	private final ArrayList<OnStateChangeListener<S>> mListeners = new ArrayList<OnStateChangeListener<S>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mUpdate = new Runnable()
	{
		@Override
		public void run() { update(); }
	};

	// The last state, null until the first one is known.
	protected S mState;
	// Whether state changes are handed on as they come.
	protected boolean mLive = true;

	protected abstract void attachListeners();

	protected void update()
	{
		if(mState == null) return;
		for(OnStateChangeListener<S> listener : new ArrayList<OnStateChangeListener<S>>(mListeners))
			listener.onStateChange(mState);
	}

	protected void postUpdate()
	{ mHandler.post(mUpdate); }

	public void close(OnStateChangeListener<S> listener)
	{ removeOnStateChangeListener(listener); }

	public void setLive(boolean live)
	{ mLive = live; }

	public void addOnStateChangeListener(OnStateChangeListener<S> listener)
	{
		if(!mListeners.contains(listener))
			mListeners.add(listener);
		if(mState != null)
			listener.onStateChange(mState);
	}

	public void removeOnStateChangeListener(OnStateChangeListener<S> listener)
	{ mListeners.remove(listener); }
}
