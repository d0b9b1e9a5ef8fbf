package com.cydaza.gallery.lagu.vespa;

/**
 * Attribute arrays of TintableImageView and SlidingPanel, in the order their code reads them.
 */
public final class StyleableResources {

	public static final class styleable {

		/** 0 tint colour or colour state list. */
		public static final int[] TintableImageView = {
				R.attr.tint
		};

		/** 0 slide duration in milliseconds. */
		public static final int[] SlidingPanel = {
				R.attr.slideDuration
		};
	}
}
