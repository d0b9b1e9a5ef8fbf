/*
 * Shows a grid of photo thumbnails read from bundled assets and lets the user open a photo in a
 * detail screen, set it as the wallpaper, or share it. onCreate sizes square thumbnails from the
 * display and attaches PhotoAdapter, whose ThumbnailHolder sends taps to the detail activity and
 * long presses to a context menu. onContextItemSelected dispatches on the menu group id: 1 for
 * wallpaper and 3 for share. The wallpaper action first gets write-storage permission, keeping the
 * position in pendingItemId so onRequestPermissionsResult can resume it. setAsWallpaper copies the
 * asset to public storage through exportPhoto, resolves a MediaStore Uri and offers an attach
 * chooser, or writes the wallpaper directly; wallpaperPending lets the receiver registered in
 * onCreate report success.
 */
package com.cydaza.gallery.lagu.vespa;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery119953 extends AndromoActivity {
	/**
	 * Static, so all instances share it; isParentReachable asks it about reachability with the
	 * "material" argument.
	 */
	private final static AndromoActivity.ParentChecker helper = new ParentChecker();
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it only in that case.
	 */
	int appLabelId = -1;
	private int lastIndex = -1;
	/**
	 * Fixed at construction. When false, the context menu gets no wallpaper entry and
	 * setAsWallpaper returns at once.
	 */
	private boolean wallpaperEnabled = !DeviceSupport.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	/**
	 * Set true only just before a direct setStream, so the receiver toasts only for a wallpaper
	 * change written here; the chooser path never sets it.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Both stay 0 until onCreate computes them; each ThumbnailHolder later reads thumbnailSize for
	 * its square size.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a vertical list.
	 */
	private int layoutType = 1;
	/**
	 * Set to 2 before the storage permission is requested; onRequestPermissionsResult matches that
	 * value.
	 */
	int permissionRequestCode;

	public Gallery119953() {}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; registering here and not in onResume keeps
		// the two calls balanced over the activity's life.
		registerReceiver(wallpaperReceiver, intentFilter);

		if(appLabelId == -1) {
			appLabelId = AppLabel.getLabelId(this);
		}

		setToolbarTitle(R.string.Gallery119953_activity_title);

		recyclerView = this.findViewById(R.id.recycler);

		if (recyclerView != null) {

			Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// The size starts as a third of the shorter side and is then refit to the width. For
			// 1080x1920: min(360, 640)=360, 1080/360=3 columns, size 1080/3=360. For 1920x1080:
			// min(640, 360)=360, 1920/360=5, but 5 < 5.33, so 6 columns of 1920/6=320.
			this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			this.columnCount = display.getWidth() / this.thumbnailSize;
			// Integer division drops the remainder, so a partial column is rounded up here. The
			// following line then shrinks each thumbnail so the columns fill the width.
			if (this.columnCount < ((double)display.getWidth() / (double)this.thumbnailSize)) {
				this.columnCount++;
			}

			this.thumbnailSize = display.getWidth() / this.columnCount;

			recyclerView.setHasFixedSize(true);

			switch ( layoutType ) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;

				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;

				default:
					layoutManager = new LinearLayoutManager(this);
			}

			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoAdapter(this);
			// The spacing decoration is added only for the grid layout.
			if (layoutType == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			recyclerView.setAdapter(adapter);
		}

		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Needs the asset path for photoIndex. The main path exports a copy to public storage, finds
	 * its MediaStore row by file path or inserts one, and sends ACTION_ATTACH_DATA through a
	 * chooser. The direct setStream path runs only when no activity can take the chooser and there
	 * is no fallback, or on the older-API branch.
	 */
	private void setAsWallpaper(int photoIndex) {
		if (! this.wallpaperEnabled) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || ActivityFallback.isEnabled()) {
			if (this.wallpaperEnabled ) {
				String assetPath = getPhotoAssetPath(photoIndex);

				// getPhotoAssetPath returns the literal "" for a blank entry, and string literals
				// are interned, so this reference comparison catches that case.
				if (assetPath != "") {
					Uri fileUri = exportPhoto(photoIndex, this.wallpaperEnabled);
					// exportPhoto returns null when the copy or the output path could not be made.
					if (fileUri == null) {
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return;
					}
					Uri imageUri = null;

					File file = new File(fileUri.getPath());
					String filePath = file.getAbsolutePath();
					// Looks up an existing MediaStore row whose _data column equals the exported
					// file's absolute path.
					Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, "_data=? ", new String[] { filePath }, null);

					if (cur != null && cur.moveToFirst()) {
						final int photoId = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
					} else {
						// A row is inserted only for a file that really exists; otherwise imageUri
						// stays null and nothing further happens.
						if (file.exists()) {
							ContentValues values = new ContentValues();

							values.put(MediaStore.Images.Media.DATA, filePath);
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					// The cursor is closed whether or not a row was found.
					if (cur != null) {
						cur.close();
					}

					if (imageUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageUri, "image/*");
						intent.putExtra("mimeType", "image/*");

						Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						String originalTitle = this.getActivityTitleForAnalytics();
						try {
							this.startActivity(chooserIntent);
						} catch (ActivityNotFoundException ae) {
							if (ActivityFallback.hasFallback()) {
								ActivityFallback.showFallback(this);
							} else {
								try {
									if (assetPath != "") {
										try {

											// Set before writing, so that the
											// ACTION_WALLPAPER_CHANGED broadcast caused by
											// setStream finds it true.
											this.wallpaperPending = true;

											InputStream inputStream = getResources().getAssets().open(assetPath);
											try {
												WallpaperManager.getInstance(this).setStream(inputStream);
											} finally {
												inputStream.close();
											}

											originalTitle = this.getActivityTitleForAnalytics();
										} catch (java.io.IOException ex) {
											// Cleared on failure so that a later wallpaper change
											// from elsewhere does not toast success.
											this.wallpaperPending = false;

											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {

								}
							}
						}
					}
				}
			}
		} else {
			// The older-API branch skips export and the MediaStore lookup, and streams the asset
			// straight to WallpaperManager.
			String assetPath = getPhotoAssetPath(photoIndex);
			if(assetPath != "") {
				try {
					this.wallpaperPending = true;

					InputStream inputStream = getResources().getAssets().open(assetPath);
					try {
						WallpaperManager.getInstance(this).setStream(inputStream);
					} finally {
						inputStream.close();
					}

					this.getActivityTitleForAnalytics();
				} catch (java.io.IOException ex) {

					this.wallpaperPending = false;

					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * photoIndex must lie within the photo files array, or the lookup throws. Entry "a.jpg" gives
	 * "Gallery119953/gallery_723988_495624_119953/a.jpg", and a blank entry gives "".
	 */
	private String getPhotoAssetPath(int photoIndex) {
		String[] photoAssetArray = getResources().getStringArray(R.array.Gallery119953_photo_files);
		return !"".equals(photoAssetArray[photoIndex]) ? "Gallery119953/"+ "gallery_723988_495624_119953" +"/"+ photoAssetArray[photoIndex] : "";
	}

	private Uri exportPhoto(int photoIndex, boolean forWallpaper) {
		Uri result = null;
		String assetPath = getPhotoAssetPath(photoIndex);

		if (assetPath != "") {
			result = Uri.parse(assetPath);
			if (result != null) {
				File copyFile = null;
				String assetFilename = result.getLastPathSegment();
				String assetName = assetFilename;

				// The extension keeps its dot: "a.jpg" gives ".jpg".
				String assetFileExtension = assetFilename.substring(assetFilename.lastIndexOf("."));
				if (forWallpaper) {
					assetName = "wallpaper";
					if (assetFilename != null && !"".equals(assetFilename)) {
						int lastDotIndex = assetFilename.lastIndexOf(".");
						assetFileExtension = assetFilename.substring(lastDotIndex);
					} else {
						assetFileExtension = ".jpg";
					}
				} else {
					if (assetFilename == null || "".equals(assetFilename)) {
						assetName = "image";
						assetFileExtension = ".jpg";
					}
				}

				File pictureDirectory;

				// From FROYO on, the public Pictures directory comes from the platform; earlier
				// versions build the same path under external storage by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Gallery & Lagu Vespa");
				} else {
					pictureDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Gallery & Lagu Vespa");
				}

				if (!pictureDirectory.exists()) {
					pictureDirectory.mkdirs();
				}

				String fileOutputPath = pictureDirectory.getAbsolutePath();
				if (fileOutputPath != null) {
					fileOutputPath = this.uniqueFilePath(fileOutputPath, assetName, assetFileExtension);
				}

				if (fileOutputPath != null) {
					result = Uri.parse(fileOutputPath);
					if (result != null) {
						copyFile = new File(result.getPath());
					}
				} else {
					result = null;
				}

				if (copyFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(assetPath), copyFile);

						// The media scan runs asynchronously after this broadcast, so
						// setAsWallpaper may find no row yet and then inserts one itself.
						sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result ));

					} catch (IOException e) {

						e.printStackTrace();
						// A failed copy makes the whole export return null, which setAsWallpaper
						// reports as a failure.
						result = null;
					}
				}
			}
		}

		return result;
	}

	private static String uniqueFilePath(String directoryPath, String filename, String extension) {
		int fileCopyNumber = 0;
		String newFilename = filename + extension;

		File file = new File(directoryPath, newFilename);
		while (file.exists()) {
			fileCopyNumber++;
			newFilename = filename + fileCopyNumber + extension;
			file = new File(directoryPath, newFilename);
		}

		return "file://" + directoryPath + File.separator + newFilename;
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. Both streams are closed in finally, and any
	 * IOException is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;

		try {
			byte[] buffer = new byte[8192];
			int length;

			inputStream = new BufferedInputStream( assetFileDescriptor.createInputStream() );
			outputStream = new BufferedOutputStream( new FileOutputStream( outputFile ) );

			while(true) {
				length = inputStream.read( buffer );

				if (length == -1) {
					break;
				}

				outputStream.write( buffer, 0, length );
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if(inputStream != null) {
					inputStream.close();
				}
				if(outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the adapter position set in onCreateContextMenu, and the group id
		// picks the action. Group 2 does nothing and returns true.
		boolean result = true;

		final int itemId = item.getItemId();
		if(itemId != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case 1:
					if (this.wallpaperEnabled) {
						// The request code and position are stored before any permission request,
						// so onRequestPermissionsResult can resume with the same photo.
						this.permissionRequestCode = 2;
						this.pendingItemId = itemId;
						if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// When Android asks for a rationale, a dialog explains it first. Only
							// the OK button then requests the permission; Cancel leaves the action
							// dropped.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String permissionRationale = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener rationaleCallback = new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery119953.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery119953.this.permissionRequestCode);
												break;
											default:
												break;
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder(this)
										.setMessage(permissionRationale)
										.setPositiveButton(android.R.string.ok, rationaleCallback)
										.setNegativeButton(android.R.string.cancel, rationaleCallback)
										.create()
										.show();
							} else {
								ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							}

							// The break skips setting the wallpaper for now; it happens later in
							// onRequestPermissionsResult if the permission is granted.
							break;
						}
						this.setAsWallpaper(this.pendingItemId);
					}

					break;
				case 2:
					break;
				case 3:
					if (this.shareEnabled) {
						Intent intent = null;

						if (this.shareEnabled) {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");

							// The share Uri points the FileAssetProvider authority at the asset
							// path, so no copy is made. The type is always image/jpeg.
							String assetPath = getPhotoAssetPath(itemId);
							if (assetPath != "") {
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider" + "/" + assetPath));
								intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							}
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// Only the first grant result is checked; a denial leaves the action dropped.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsWallpaper(pendingItemId);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Reacts to every wallpaper change but toasts only while wallpaperPending is set, then clears
	 * the flag, so one direct write gives one toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (Gallery119953.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery119953.this.wallpaperPending = false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery119953_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	/**
	 * Position of the photo waiting on the permission result; written only in
	 * onContextItemSelected.
	 */
	private int pendingItemId;

	/**
	 * The item count comes from the photo index files array, while wallpaper and share look up the
	 * photo files array. The same position indexes both arrays.
	 */
	public final class PhotoAdapter extends RecyclerView.Adapter {
		int photoIndexArrayId = R.array.Gallery119953_photo_index_files;
		Resources resources = Gallery119953.this.getResources();
		String[] photoIndexFiles = this.resources.getStringArray(this.photoIndexArrayId);
		private final LayoutInflater inflater;
		private Context context = null;
		private ImageCache imageLoader = null;

		public PhotoAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);

			this.imageLoader = ImageCache.getInstance(context);
		}

		@Override
		public final int getItemCount() {
			return this.photoIndexFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
			if ((thumbnailHolder != null) && thumbnailHolder.thumbnail != null) {
				// The tag marks the path this view is waiting for. It is cleared when the cache
				// returns a drawable right away and the image is set here.
				String photoPath = "Gallery119953/"+ "gallery_723988_495624_119953" +"/"+ this.photoIndexFiles[position];
				ImageLoadTask imageLoadTask = new ImageLoadTask(thumbnailHolder.thumbnail, photoPath);

				thumbnailHolder.thumbnail.setTag(photoPath);
				BitmapDrawable bitmapDrawable = imageLoader.get(photoPath, imageLoadTask);

				if (bitmapDrawable != null) {
					thumbnailHolder.thumbnail.setImageDrawable(bitmapDrawable);

					thumbnailHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parentViewGroup, final int viewType) {
			final View itemView = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.index_grid_entry, parentViewGroup, false);

			return new ThumbnailHolder(itemView);
		}

		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			public ThumbnailHolder(View view) {
				super(view);

				view.setOnClickListener(this);
				// The long-press menu listener is attached only when at least one of its actions
				// is enabled.
				if (Gallery119953.this.wallpaperEnabled || Gallery119953.this.shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}

				this.thumbnail = view.findViewById(R.id.thumbnail);
				if(this.thumbnail != null) {
					// Square size computed in onCreate, so the thumbnails fill the grid width
					// exactly.
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(Gallery119953.this.thumbnailSize, Gallery119953.this.thumbnailSize));
				}
			}

			@Override
			public final void onClick(final View view) {
				final int photoIndex = this.getAdapterPosition();

				try {
					// The detail class is looked up by name, so if it cannot be found the tap
					// silently does nothing.
					Class detailClass = Class.forName("com.cydaza.gallery.lagu.vespa.Gallery119953_Content");

					Intent detailIntent = new Intent(Gallery119953.this, detailClass);
					detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// The detail screen receives the adapter position under "index_position";
					// CLEAR_TOP reuses an existing instance in the task.
					detailIntent.putExtra("index_position", photoIndex);

					Navigator.start(Gallery119953.this, detailIntent);
				} catch (ClassNotFoundException cnfe) {

				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The adapter position becomes the menu item id that onContextItemSelected reads
				// back; groups 1 and 3 select wallpaper and share.
				final int itemId = this.getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (Gallery119953.this.wallpaperEnabled) {
					menu.add(1, itemId, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}

				if (Gallery119953.this.shareEnabled) {
					menu.add(3, itemId, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}
	}
}
