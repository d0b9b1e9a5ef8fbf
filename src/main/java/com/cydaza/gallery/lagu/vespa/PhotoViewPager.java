/*
 * A ViewPager that records which child asked for a context menu. The photo screen's menu handlers
 * can then tell which photo was long-pressed. The field is package-private so the screens can read
 * it and reset it.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of the photo screens. It remembers the view (the photo) whose context menu it last
 * showed; the screens forget it when another page is selected.
 */
public class PhotoViewPager extends ViewPager {

	/** The view that the last context menu was shown for, or null. */
	View contextMenuView;

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		contextMenuView = originalView;
		// Recorded before delegating, so the view is already known while the menu is being shown.
		return super.showContextMenuForChild(originalView);
	}
}
