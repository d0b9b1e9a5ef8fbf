/*
 * Answers two questions with a PackageManager query through the application object: whether some
 * activity takes an image through ACTION_ATTACH_DATA, and whether one handles
 * ACTION_SET_WALLPAPER, which showFallback then starts.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The ways of setting a wallpaper that the photo screens can fall back on: the "set as" chooser
 * (another app takes the copied image) and the system's wallpaper picker.
 */
public class ActivityFallback {

	/** @return true when an app on the device takes an image through the "set as" chooser */
	public static boolean isEnabled() {
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setType("image/*");
		return resolves(intent);
	}

	/** @return true when the device has a wallpaper picker to open instead of the "set as" chooser */
	public static boolean hasFallback() {
		return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	/** Opens the device's wallpaper picker. */
	public static void showFallback(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	private static boolean resolves(Intent intent) {
		// Before AndromoApplication.onCreate has set the instance there is no Context, and both
		// checks give false; MATCH_DEFAULT_ONLY counts only activities that an implicit
		// startActivity could reach.
		Context context = AndromoApplication.getInstance();
		return context != null
				&& !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
