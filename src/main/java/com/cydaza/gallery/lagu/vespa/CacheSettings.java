/*
 * Depends on the external storage state alone: any state other than mounted, read-only included,
 * turns the cache off.
 */
package com.cydaza.gallery.lagu.vespa;

import android.os.Environment;

/**
 * When the audio cache may download and delete files.
 */
final class CacheSettings {

	private CacheSettings() {
	}

	/** The cache lives in the app's external cache folder, so it works while that storage is mounted. */
	static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
