/*
 * Gives every cell the same offset on all four sides, so neighbouring cells add their offsets
 * together into the gap.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the cells of a thumbnail grid: a gap of 2dp between neighbouring cells.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int halfGap;

	public GridSpacingDecoration(Context context) {
		// On a density of 2.0 this gives 2 px per side and 4 px, that is 2dp, between cells; the
		// grid's outer edges get only the single 2 px.
		halfGap = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfGap, halfGap, halfGap, halfGap);
	}
}
