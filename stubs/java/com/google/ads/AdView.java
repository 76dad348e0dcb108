/* Stand-in for the ad SDK (com.google.ads), which is not served: it shows no ads. */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** An empty banner: every request fails with NO_FILL, as the SDK reports an ad it has none for. */
public class AdView extends View implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String unitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Answers inside loadAd itself; the SDK calls back later, after its request.
		if (listener != null) {
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
