/*
 * Fixed answers for the cache sync's gates. Both methods always return true, so the sync never
 * drops cached files and never holds back queued downloads.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * The gates the audio screens' cache sync asks before it keeps cached files or starts queued downloads.
 * The app has no setting for them: cached files are kept and queued downloads go ahead.
 */
public class NetworkUtil {

	/** @return true: a cached file on disk stays marked as cached */
	public static boolean isAutoCacheEnabled() {
		return true;
	}

	/** @return true: downloads queued earlier are started by the sync */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
