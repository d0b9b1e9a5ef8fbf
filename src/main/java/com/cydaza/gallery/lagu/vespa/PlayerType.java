package com.cydaza.gallery.lagu.vespa;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	/** Tracks are played as they are read, from the asset or over the network. */
	STREAM
}
