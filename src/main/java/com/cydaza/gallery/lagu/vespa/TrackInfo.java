package com.cydaza.gallery.lagu.vespa;

/**
 * Tags of a track for the track-info dialog.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
