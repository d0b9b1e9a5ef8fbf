/*
 * Changes only which resources and asset folder the inherited photo screen loads; its layout,
 * paging and behaviour all come from Gallery119950_Content through these overrides.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * The photo screen of gallery 119949, which Gallery119949 opens by name on a thumbnail tap: the
 * screen of Gallery119950_Content with this gallery's photos, titles, captions and title.
 */
public class Gallery119949_Content extends Gallery119950_Content {

	@Override
	protected int getPhotoFilesResId() {
		return R.array.Gallery119949_photo_files;
	}

	@Override
	protected int getPhotoTitlesResId() {
		return R.array.Gallery119949_photo_titles;
	}

	@Override
	protected int getPhotoCaptionsResId() {
		return R.array.Gallery119949_photo_captions;
	}

	@Override
	protected String getAssetFolder() {
		return "Gallery119949/gallery_723988_495624_119949/";
	}

	@Override
	protected int getTitleResId() {
		return R.string.Gallery119949_activity_title;
	}
}
