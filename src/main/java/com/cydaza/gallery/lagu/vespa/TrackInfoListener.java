package com.cydaza.gallery.lagu.vespa;

/**
 * Receives the tags read for a track; the info is null when none could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
