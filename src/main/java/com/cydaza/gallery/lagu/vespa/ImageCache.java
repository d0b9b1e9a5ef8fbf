/*
 * Keeps decoded asset images in one process-wide LRU map, keyed by asset path and sized in
 * kilobytes of bitmap memory. get returns a hit at once. On a miss it starts the caller's
 * ImageLoadTask on the thread pool, passing this cache as the task's parameter. The task then
 * decodes the asset, calls put and sets the image on its view. getContext gives the task the
 * application context it reads assets and resources from.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * The app's memory cache of decoded asset images, keyed by asset path. A lookup that misses starts
 * the caller's {@link ImageLoadTask}, which decodes the asset off the main thread and puts it here.
 */
public class ImageCache {

	/**
	 * Read and replaced only inside the synchronized getInstance, so creating and swapping the
	 * cache happen under the class lock.
	 */
	private static ImageCache instance;

	private final Context context;
	private final LruCache<String, BitmapDrawable> cache;

	private ImageCache(Context context) {
		this.context = context;
		// An eighth of the heap, counted in kilobytes of bitmap memory
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, BitmapDrawable>(maxKb) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Uses the same kilobyte unit as maxKb. The floor of 1 makes even a bitmap under 1
				// KB count against the limit. Example: a 1000x1000 ARGB_8888 bitmap of 4,000,000
				// bytes counts as 3906.
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
	}

	/** @return the one cache of the application */
	public static synchronized ImageCache getInstance(Context context) {
		// A fresh, empty cache replaces the old one whenever the application context differs from
		// the one held.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new ImageCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * @param assetPath the asset's path under the assets folder
	 * @param task loads the asset into the cache and its view when the image is not cached; may be null
	 * @return the cached image, or null while the task loads it
	 */
	public BitmapDrawable get(String assetPath, ImageLoadTask task) {
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable == null && task != null) {
			// An AsyncTask can be executed only once, so each get needs a new task. On a hit the
			// task is never started. The pool executor lets several images load in parallel.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		return drawable;
	}

	void put(String assetPath, BitmapDrawable drawable) {
		cache.put(assetPath, drawable);
	}

	Context getContext() {
		return context;
	}
}
