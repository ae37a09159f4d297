// Stand-in for AdRequest of the old AdMob SDK (an ad service that no registry serves):
// a request that nothing sends.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice(String device) {
	}
}
