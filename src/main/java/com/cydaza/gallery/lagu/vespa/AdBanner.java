/*
 * Both calls return at once without touching the activity or the container, so the audio screens
 * may call them at any point and in any order.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner used by the audio screens: it shows no ad and leaves the container
 * as it is, so that the screens run without the ad network.
 */
public class AdBanner {

	public static void load(Activity activity, LinearLayout container) {
		// No ad network here: nothing to load.
	}

	public static void reload() {
		// No ad network here: nothing to reload.
	}
}
