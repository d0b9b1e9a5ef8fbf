/*
 * Every method takes the remote uri string as its key. The two setStatus forms differ only in that
 * one also records a length in bytes.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * The audio cache index: for each remote uri, whether its file is in the cache, where it is, its
 * status and the playback position kept for it. AudioCacheMap holds it; AudioCacheService hands
 * its calls on to that map.
 */
public interface CacheStore {

	/** Told of each change of an item's status. */
	interface Listener {
		void onStatusChanged(String file, CacheItem.Status status);
	}

	boolean contains(String uri);

	boolean isCached(String uri);

	CacheItem.Status getStatus(String uri);

	CacheItem getItem(String uri);

	String getPath(String uri);

	String getFileName(String uri);

	String getTempPath(String uri);

	String getDirectory();

	void setListener(Listener listener);

	void setProgress(String uri, int progress);

	void setStatus(String uri, int length, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	void setPath(String uri, String path);

	void setCached(String uri, boolean cached);
}
