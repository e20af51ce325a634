// Stand-in for the ad network's banner view: a plain grey box, no ads are fetched or shown.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
	}

	/**
	 * Empty here, while the SDK's destroy frees the banner's ad loading.
	 */
	public void destroy() {
	}
}
