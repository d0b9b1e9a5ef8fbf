/*
 * CONTENT is the only slot a caller can hand to AdBannerLoader.load.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * Stand-in for the ad network's placement names: where on a screen a banner goes. No ad is shown.
 */
public class AdPlacement {

	public enum Slot {
		CONTENT
	}
}
