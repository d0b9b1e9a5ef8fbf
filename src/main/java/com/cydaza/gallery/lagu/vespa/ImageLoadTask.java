/*
 * Decodes one asset image in two passes: the first reads only the bounds, and the second decodes
 * at a power-of-two sample size that still covers the view. The constructor runs on the main
 * thread and fixes the target size from the view's layout or the screen. doInBackground runs on a
 * pool thread with the ImageCache that ImageCache.get passed in, and caches the result.
 * onPostExecute, back on the main thread, sets the image only if the view's tag still equals this
 * task's asset path.
 */
package com.cydaza.gallery.lagu.vespa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes one asset image off the main thread, scaled down to about the size of its view, puts it
 * into the {@link ImageCache} and shows it in the view, unless the view's tag no longer names this
 * asset (the view was recycled for another image meanwhile).
 */
public class ImageLoadTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {

	/**
	 * Held weakly so a pending load does not keep the view alive. onPostExecute skips a view that
	 * has already been collected.
	 */
	private final WeakReference<ImageView> target;
	private final String assetPath;
	private final int targetWidth;
	private final int targetHeight;

	public ImageLoadTask(ImageView target, String assetPath) {
		this.target = new WeakReference<ImageView>(target);
		this.assetPath = assetPath;
		// The view's own size when it has one, otherwise the screen's
		DisplayMetrics metrics = target.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = target.getLayoutParams();
		// MATCH_PARENT and WRAP_CONTENT are negative, so those views fall back to the screen size.
		targetWidth = params != null && params.width > 0 ? params.width : metrics.widthPixels;
		targetHeight = params != null && params.height > 0 ? params.height : metrics.heightPixels;
	}

	@Override
	protected BitmapDrawable doInBackground(ImageCache... caches) {
		ImageCache cache = caches[0];
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass only fills outWidth and outHeight without allocating pixels. Its
			// null return is ignored.
			decode(cache, options);
			options.inSampleSize = 1;
			// Doubles the sample size while the next halving still covers the target in both
			// directions. Example: a 4000x3000 image for a 500x500 target gives 2000x1500, then
			// 1000x750, then stops because 375 < 500, leaving inSampleSize 4.
			while (options.outWidth / (options.inSampleSize * 2) >= targetWidth
					&& options.outHeight / (options.inSampleSize * 2) >= targetHeight) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			// decode opens the asset again, because the bounds pass already consumed its own
			// stream.
			Bitmap bitmap = decode(cache, options);
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(cache.getContext().getResources(), bitmap);
			// Cached here on the background thread, so the image is kept even when the view has
			// moved on to another asset.
			cache.put(assetPath, drawable);
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(ImageCache cache, BitmapFactory.Options options) throws IOException {
		InputStream in = cache.getContext().getAssets().open(assetPath);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		ImageView view = target.get();
		// A view recycled for another asset carries a different tag, so a late result never
		// overwrites it. A null tag never matches.
		if (drawable != null && view != null && assetPath.equals(view.getTag())) {
			view.setImageDrawable(drawable);
		}
	}
}
