package com.cydaza.gallery.lagu.vespa;

/**
 * Attribute arrays of AspectRatioImageView, in the order its code reads them (aapt sorts the
 * arrays of R.styleable by attribute id instead).
 */
public final class AttrResources {

	public static final class Styleable {

		/** 0 direction flags, 1 ancestor id, 2 width ratio, 3 height ratio. */
		public static final int[] AspectRatioImageView = {
				R.attr.aspectAdjust,
				R.attr.aspectAncestor,
				R.attr.aspectAncestorWidthRatio,
				R.attr.aspectAncestorHeightRatio
		};
	}
}
