package com.mivorio.dev130378.app287246;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: the screens call it as they would the real
 * one, and it shows no ad.
 */
public class AdHelper {
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void loadAd(Activity activity, LinearLayout container, AdPosition.Placement placement) {
	}

	public static void refresh() {
	}
}
