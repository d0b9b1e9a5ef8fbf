/*
 * load judges the file only by its length and closes the descriptor in finally, swallowing a
 * failing close, so the caller must not use the descriptor again.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The track-info loader of a bundled file: a bundled file is no stream, so it has no stream status. It gives
 * {@link LoadResult#empty()} for a readable file (the dialog then shows the item's own title and
 * description), null for one that cannot be read, and closes the descriptor either way.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor> {

	public AssetInfoTask(LoaderListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult load(AssetFileDescriptor descriptor) {
		try {
			// Only a length of exactly 0 gives null; any other value, negative ones included,
			// gives the empty result.
			return descriptor.getLength() != 0 ? LoadResult.empty() : null;
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				// nothing more to read from it
			}
		}
	}
}
