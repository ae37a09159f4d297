// Stand-in for AdSize of the old AdMob SDK (an ad service that no registry serves).
package com.google.ads;

public class AdSize {
	/**
	 * Holds no size, whereas the SDK's BANNER is 320x50.
	 */
	public static final AdSize BANNER = new AdSize();
}
