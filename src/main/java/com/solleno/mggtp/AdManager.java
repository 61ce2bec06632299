package com.solleno.mggtp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service: it shows no ads and hides the screens' ad container.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	public static void onActivityRestart() {
	}
}
