/*
 * Returns its answer through the listener instead of the task's result.
 */
package com.cydaza.gallery.lagu.vespa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and then tells its listener, on the
 * main thread, whether all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that was already missing counts as deleted: delete returns false, but exists
			// is false too, so success stays true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
