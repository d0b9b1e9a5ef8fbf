/*
 * Both load overloads return at once and ignore every argument, the slot included, so a photo
 * screen may call either with any container at any time.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader used by the photo screens: it shows no ad and leaves the
 * container as it is, so that the screens run without the ad network.
 */
public class AdBannerLoader {

	public static void load(Activity activity, LinearLayout container) {
		// No ad network here: nothing to load.
	}

	public static void load(Activity activity, LinearLayout container, AdPlacement.Slot slot) {
		// No ad network here: nothing to load.
	}
}
