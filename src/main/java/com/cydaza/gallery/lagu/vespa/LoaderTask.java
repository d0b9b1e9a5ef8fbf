/*
 * Base class for status loaders: a subclass implements load for its source type. The final
 * doInBackground runs load on a background thread. onPostExecute hands the result to the listener
 * on the main thread.
 */
package com.cydaza.gallery.lagu.vespa;

import android.os.AsyncTask;

/**
 * A background loader of track info: reads from its one parameter off the main thread and hands the
 * result to its listener on the main thread. A cancelled loader reports nothing.
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, LoadResult> {

	private final LoaderListener listener;

	protected LoaderTask(LoaderListener listener) {
		this.listener = listener;
	}

	@Override
	protected final LoadResult doInBackground(P... params) {
		// Only the first parameter is used. With no parameters the listener receives null.
		return params != null && params.length > 0 ? load(params[0]) : null;
	}

	/** @return what was read from the source, {@link LoadResult#empty()} or null */
	protected abstract LoadResult load(P source);

	@Override
	protected void onPostExecute(LoadResult result) {
		// Skips delivery when cancel was called before the result arrived, and when no listener
		// was given.
		if (listener != null && !isCancelled()) {
			listener.onLoaded(result);
		}
	}
}
