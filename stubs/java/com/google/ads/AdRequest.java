/* Stand-in for the ad SDK (com.google.ads), which is not served: it shows no ads. */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	/**
	 * Ignored here; the SDK would serve test ads.
	 */
	public void setTesting(boolean testing) {
	}
}
