/* Stand-in for the ad SDK (com.google.ads), which is not served: it shows no ads. */
package com.google.ads;

public enum AdSize {
	BANNER
}
