/*
 * One pager page, built from arguments that hold the asset path, the texts and the caption
 * visibility. The arguments survive recreation; the cache passed to newInstance is kept only in a
 * field and does not. onCreateView fills the texts and sets the panel without animation. It tags
 * the photo with its asset path and asks the cache, so a hit shows at once and a miss lets
 * ImageLoadTask fill the view later. setCaptionVisible writes the choice into the arguments and,
 * while a view exists, to the panel.
 */
package com.cydaza.gallery.lagu.vespa;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo screens: a full-size photo from the assets with its title and caption in
 * a sliding panel. A long press on the photo opens the screen's context menu.
 */
public class PhotoViewerFragment extends Fragment {

	/**
	 * Argument keys. The arguments bundle is the only state of the page that the system restores.
	 */
	private static final String ARG_ASSET_PATH = "asset_path";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_CAPTION_VISIBLE = "caption_visible";

	/** The screen's cache; null in a page that the pager restored after recreation. */
	private ImageCache imageCache;

	private SlidingPanel captionPanel;

	/**
	 * @param assetPath path of the photo in the assets
	 * @param captionVisible whether the title/caption panel starts shown
	 * @param imageCache the cache that loads the photo
	 */
	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
			boolean captionVisible, ImageCache imageCache) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
		fragment.setArguments(args);
		// Not stored in the arguments, so a page the system recreates gets null here and uses the
		// shared cache instead.
		fragment.imageCache = imageCache;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View page = inflater.inflate(R.layout.photo_viewer_page, container, false);
		((TextView) page.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
		((TextView) page.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
		captionPanel = page.findViewById(R.id.caption_panel);
		// false applies the initial state without a slide.
		captionPanel.setExpanded(args.getBoolean(ARG_CAPTION_VISIBLE), false);

		ImageView photo = page.findViewById(R.id.photo);
		// A long press on the photo opens the screen's context menu (set as wallpaper, share).
		registerForContextMenu(photo);
		if (imageCache == null) {
			// A restored page falls back to the process-wide cache of the application context.
			imageCache = ImageCache.getInstance(getActivity());
		}
		String assetPath = args.getString(ARG_ASSET_PATH);
		// Set before get, because the load task compares the tag with its asset path when it
		// finishes.
		photo.setTag(assetPath);
		BitmapDrawable drawable = imageCache.get(assetPath, new ImageLoadTask(photo, assetPath));
		if (drawable != null) {
			// On a hit no task was started. Clearing the tag stops any load task that finishes
			// later for this view from setting its drawable.
			photo.setTag(null);
			photo.setImageDrawable(drawable);
		}
		return page;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped together with the view, so setCaptionVisible updates only the arguments until a
		// new view is made.
		captionPanel = null;
	}

	/**
	 * Shows or hides the title/caption panel. The choice is kept in the arguments, so that the page
	 * shows it again when its view is made anew.
	 *
	 * @param animate true to slide the panel, false to change it at once
	 */
	public void setCaptionVisible(boolean visible, boolean animate) {
		// Written first, so a page without a view yet shows this choice when onCreateView runs.
		getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
		if (captionPanel != null) {
			captionPanel.setExpanded(visible, animate);
		}
	}
}
