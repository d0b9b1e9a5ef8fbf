package com.cydaza.gallery.lagu.vespa;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

/**
 * What the device lets the app do.
 */
public class DeviceSupport {

	/**
	 * @return true when the device has no wallpaper, or its user may not change it (API 23 and up
	 * tell; older systems always allow it)
	 */
	public static boolean isWallpaperUnsupported() {
		Context context = AndromoApplication.getInstance();
		if (context == null || Build.VERSION.SDK_INT < 23) {
			return false;
		}
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
		if (!wallpaperManager.isWallpaperSupported()) {
			return true;
		}
		return Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed();
	}
}
