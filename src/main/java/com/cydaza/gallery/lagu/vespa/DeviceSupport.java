/*
 * A single static check on the global application instance.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * What the device lets the app do.
 */
public class DeviceSupport {

	/**
	 * @return true when the device's policy does not let its user change the wallpaper (API 24 and up
	 * tell; older systems always allow it)
	 */
	public static boolean isWallpaperUnsupported() {
		Context context = AndromoApplication.getInstance();
		// Before the application instance exists, or below API 24, the answer is false.
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return false;
		}
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
	}
}
