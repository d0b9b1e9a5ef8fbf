/*
 * Callback that LoaderTask.onPostExecute calls once, on the main thread, for each loader that was
 * not cancelled.
 */
package com.cydaza.gallery.lagu.vespa;

/**
 * Receives the result of a track-info loader, on the main thread. The result is {@link LoadResult#empty()}
 * when the item has no stream status, and null when none could be read.
 */
public interface LoaderListener {
	void onLoaded(LoadResult result);
}
