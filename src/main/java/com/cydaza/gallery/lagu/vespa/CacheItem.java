/*
 * A mutable record whose package-visible fields the cache index updates in place; a new item
 * starts uncached with status NONE, an empty path and zero position and length.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * One entry of the audio cache index (see AudioCacheMap).
 */
public class CacheItem {

	/**
	 * QUEUED, DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR follow a download; READY marks a
	 * file found in the cache or just deleted; PLAYING, STREAMING, PAUSED and STOPPED are set by
	 * the screens while they play the item.
	 */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** True once the file has been downloaded into the cache. */
	public boolean cached;
	public Status status = Status.NONE;
	/** Where the file is, or is being downloaded to. */
	String path = "";
	/** Playback position kept for the item, in milliseconds. */
	int progress;
	/** Length given with the status, in bytes. */
	int length;

	/** An item for a uri the index does not hold. */
	static CacheItem empty() {
		// A fresh object on every call, so changing it never touches an entry of the index.
		return new CacheItem();
	}
}
