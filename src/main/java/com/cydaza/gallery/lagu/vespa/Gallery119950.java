package com.cydaza.gallery.lagu.vespa;

import android.Manifest;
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
import java.io.OutputStream;

/**
 * The Photo Index main activity class.
 * This shows the photo index and lets the user switch to the content screen to browse photos.
 */
public class Gallery119950 extends AndromoActivity {

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter photoAdapter;

	int appLabelId = -1;

	/** Index of item currently selected for context menu. */
	private int selectedIndex = -1;

	/** Whether wallpaper feature is enabled */
	private boolean wallpaperEnabled = !DeviceSupport.isWallpaperUnsupported();

	/** Whether share feature is enabled */
	private boolean shareEnabled = true;

	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	/** Width and Height of the thumbnail image views. */
	private int thumbnailSize = 0;

	private int columnCount = 0;

	private int layoutType = 1; // 0 = Linear Layout; 1 = Grid Layout

	private static ParentChecker navHelper = new ParentChecker();



	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Set up a broadcast receiver to listen for the completion of setting wallpaper
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered in onCreate and unregistered in onDestroy. Both must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperReceiver, intentFilter);

		// -1 marks "not read yet". The field starts at -1, so each new activity instance reads the
		// label id once.
		if (appLabelId == -1) {
			appLabelId = AppLabel.getLabelId(this);
		}

		setToolbarTitle(R.string.Gallery119950_activity_title);

		// Set up the RecyclerView
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null) {

			// Determine size and # of columns for the thumbnails
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Uses the shorter side so that portrait shows 3 columns. For example, 1080x1920 gives
			// min(360, 640) = 360, and 1920x1080 gives min(640, 360) = 360. A display side under 3
			// pixels makes this 0, and the next division then throws ArithmeticException.
			thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3); // 3 columns

			// Integer division rounds down. For example, 1920 / 360 = 5, although 5.33 columns
			// would fit.
			columnCount = display.getWidth() / thumbnailSize;

			// Round the column count up if the width isn't an exact multiple of the thumbnail size
			if( columnCount < (double) display.getWidth() / thumbnailSize ) {
				// Rounds up to the next whole column. For example, 1920 / 360 = 5.33 becomes 6, so
				// no partial column is left at the edge.
				columnCount = columnCount + 1;
			}

			// Readjust the thumbnail size to the column count
			thumbnailSize = display.getWidth() / columnCount;

			// The RecyclerView's own size does not depend on its items, so adapter changes skip a
			// full relayout.
			recyclerView.setHasFixedSize(true);

			// Choose the layout manager
			switch(layoutType) {
			case 0 : layoutManager = new LinearLayoutManager(this);
				break;
			case 1: layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default: layoutManager = new LinearLayoutManager(this);
				break;
			} // case

			recyclerView.setLayoutManager(layoutManager);

			// specify an adapter
			photoAdapter = new PhotoAdapter(this);

			// add Margin for grid only
			if(layoutType == 1) {
				// Spacing is added only for the grid layout. A linear layout gets no decoration.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}

			// attach the recyclerView
			recyclerView.setAdapter(photoAdapter);
		}

		AdBannerLoader.load(this, findViewById(R.id.contentAdLayout));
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
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Get the app's title string, which will be used for analytics reporting
	 * @return	title string
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery119950_activity_title);
	}


	/**
	 * @return A string array with class names of hierarchical parent activities of this activity.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}



	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	/**
	 * Gets the type of this activity, for analytics purpose.
	 * @return	Short name describing type of this activity
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}


	/**
	 * Handles the click on a photo's context menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = true;

		// Deal with the item clicked
		int selected = item.getItemId();

		// Action depends on whether selection was for context menu for wallpaper, or share
		if (selected != RecyclerView.NO_POSITION) {
			// Group ids must match those added in onCreateContextMenu: 1 for wallpaper and 3 for
			// share. The item id carries the adapter position, not a menu constant.
			switch (item.getGroupId()) {

				case 1:		// wallpaper
					if (wallpaperEnabled) {
						// Remember the item so it can be handled after the runtime permission is granted
						{
							// This code must equal the case in onRequestPermissionsResult, or the
							// pending item is never acted on after the grant.
							permissionRequestCode = 2;
							// Stored before the permission check because the grant result arrives
							// later in a separate callback, which has no access to the menu item.
							pendingItemId = selected;
							if (ContextCompat.checkSelfPermission(
									this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {

								// Should we show an explanation?
								if (ActivityCompat.shouldShowRequestPermissionRationale(
										this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

									// Show an explanation to the user *asynchronously* -- don't block
									final String STR_RATIONALE = getString(R.string.file_save_permission_request);
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(
																	Gallery119950.this,
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															permissionRequestCode);
													break;
												default:
													// Nothing to do
													break;
											} // switch
										}
									} // inner class
											;

									// Build and show the rationale dialog
									new android.support.v7.app.AlertDialog.Builder(this).setMessage(STR_RATIONALE).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();

								} else {						// if shouldShowRequest.. false, request permission immediately

									// No explanation needed; request the permission
									ActivityCompat.requestPermissions(
											this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode
									); // requestPermissions

									// Once user responds, the control continues in onRequestPermissionsResult()
								}
							} else {
								// Permission already granted
								setAsWallpaper(pendingItemId);
							}
						}
					}
					break;
				case 2:		// reserved
					break;
				case 3:		// share
					if (shareEnabled) {
						Intent share = null;
						if (shareEnabled) {
							share = new Intent(Intent.ACTION_SEND);
							share.setType("image/jpeg");
							String srcAssetPath = getPhotoPath(selected);
							// The share stream is a content URI formed by the provider authority
							// followed by the full asset path, including the asset directory.
							if (srcAssetPath != "") {
								share.putExtra(
										Intent.EXTRA_STREAM,
										Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + srcAssetPath)
								);
								share = Intent.createChooser(share, getString(R.string.share_using));
							} else {
								share = null;
							}
						}
						// Launch the activity
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				default:
					retval = super.onContextItemSelected(item);
					break;
			}
		} else {

			retval = super.onContextItemSelected(item);
		}

		return retval;
	}


	/**
	 * For a given photo index position, returns the full path of the photo asset.
	 * @param selected		The index position of the photo
	 * @return				Full path of the photo asset, inluding the asset directory in the path
	 */
	private String getPhotoPath(int selected) {
		Resources resources = getResources();
		String[] photo_files = resources.getStringArray(R.array.Gallery119950_photo_files);
		// An empty entry in the photo_files array means "no photo at this position". Callers
		// receive "" and skip wallpaper and share.
		if (!"".equals(photo_files[selected]))
		return "Gallery119950/gallery_723988_495624_119950/" + photo_files[selected];
		else {
			return "";
		}
	}

	private int pendingItemId;									// item to work on post-runtime permission grant


	int permissionRequestCode;

	/**
	 * Callback from Run-time Permission by user response, for Android M and above
	 * @param requestCode		The request code sent to the Run-time Permission API
	 * @param permissions		Ignored
	 * @param grantResults		Whether run-time permission is granted
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			// Empty grantResults (the request was interrupted) and a denial are both treated the
			// same: nothing happens and no message is shown.
			case 2: {
				// Check whether the permission was granted
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Proceed setting as wallpaper
					setAsWallpaper(pendingItemId);					// item to work on post-runtime permission grant

				}
				// Returns so the superclass never sees this request code.
				return;
			}

			default: {
				// Other permission request codes here
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}


	/**
	 * Set a given image as the wallpaper. Below API level 9 (unless the device needs the fallback),
	 * the image is set into the wallpaper manager directly. Otherwise the image is copied to the
	 * pictures directory and offered through a chooser; if no activity can handle it, the wallpaper
	 * manager is used as a last resort.
	 * @param index		The index position of the photo
	 */
	private void setAsWallpaper(int index) {
		if (wallpaperEnabled) if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !ActivityFallback.isEnabled()) {
			String srcAssetPath = getPhotoPath(index);
			if (srcAssetPath != "") {
				try {
					// Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast which
					// follows shows the success toast. It is cleared on failure so a later
					// unrelated wallpaper change shows no toast.
					wallpaperPending = true;
					InputStream ins = getResources().getAssets().open(srcAssetPath);
					WallpaperManager wpm = WallpaperManager.getInstance(this);
					try {
						wpm.setStream(ins);
					} finally {
						ins.close();
					}
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (wallpaperEnabled) {
				String srcAssetPath = getPhotoPath(index);
				if (srcAssetPath != "") {

					// Copy the photo file to the external pictures directory
					Uri copiedFileUri = exportImageUri(index, wallpaperEnabled);
					if (copiedFileUri == null) {
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return;
					}
					Uri srcPhotoUri = null;
					File copiedFile = new File(copiedFileUri.getPath());
					String filePath = copiedFile.getAbsolutePath();
					// Looks for an existing MediaStore row for the copied file path. Reusing its
					// _ID avoids a duplicate row each time the same file is offered.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
						int idVal = cursor.getInt(columnId);
						srcPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(idVal));
					} else {
						// A row is inserted only for a file that exists on disk. Otherwise
						// srcPhotoUri stays null and nothing is launched.
						if (copiedFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							srcPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					if (cursor != null) {
						cursor.close();
					}


					if (srcPhotoUri != null) {

						// Ask the user which app should use the image
						Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						attachIntent.setDataAndType(srcPhotoUri, "image/*");
						attachIntent.putExtra("mimeType", "image/*");
						Intent wallpaperIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
						wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						// Launch the set wallpaper action in chooser
						try {
							startActivity(wallpaperIntent);
						} catch (ActivityNotFoundException e) {
							// Fallback order when no app accepts ACTION_ATTACH_DATA: first the
							// ActivityFallback activity, then the wallpaper manager directly from
							// the asset.
							if (ActivityFallback.hasFallback())
								ActivityFallback.showFallback(this);
							else {
								// Last resort: use the wallpaper manager directly, and fail silently
								try {
									if (srcAssetPath != "") {
										try {
											// Marks the direct set so the receiver toasts on the
											// change broadcast. The chooser path never sets this
											// flag, so it shows no toast.
											wallpaperPending = true;
											InputStream ins = getResources().getAssets().open(srcAssetPath);
											WallpaperManager wpm = WallpaperManager.getInstance(this);
											try {
												wpm.setStream(ins);
											} finally {
												ins.close();
											}
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e2) {
									// Silent failure if even the last resort failed
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Copies the photo asset to a file in the external pictures directory. Existing
	 * file of the same filename is not removed but a new copy will be made under new filename.
	 * @param index		The index position of the photo asset
	 * @param forWallpaper		If true, the copy is named "wallpaper" instead of keeping the asset's file name
	 * @return			Uri of the copy of the file
	 */
	private Uri exportImageUri(int index, boolean forWallpaper) {
		Uri dstUri = null;
		String srcAssetPath = getPhotoPath(index);
		if (srcAssetPath != "") {
			Uri srcFileUri = Uri.parse(srcAssetPath);
			if (srcFileUri != null) {
				String srcFileName = srcFileUri.getLastPathSegment();
				// The extension keeps its leading dot. For example, "a.b.jpg" gives ".jpg".
				String extension = srcFileName.substring(srcFileName.lastIndexOf("."));	// Extract file extension
				if (forWallpaper) {
					if (srcFileName != null && !"".equals(srcFileName)) {
						extension = srcFileName.substring(srcFileName.lastIndexOf("."));	// Extract file extension
						srcFileName = "wallpaper";						// fixed file name
					} else {
						srcFileName = "wallpaper";						// default version
						extension = ".jpg";
					}
				} else {
					// Create a default filename and extension if LastPathSegment is null or empty
					if (srcFileName == null || "".equals(srcFileName)) {
						srcFileName = "image";						// default version
						extension = ".jpg";
					}
				}

				// Let root directory be Pictures for now
				File dirSdCardPictures = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dirSdCardPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Gallery & Lagu Vespa");
				} else {
					// For Pre-FroYo in which API has not been exposed, Pictures is hardcoded for Pictures folder
					dirSdCardPictures = new File(Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator + "Gallery & Lagu Vespa");
				}

				if (!dirSdCardPictures.exists()) {

					// Create the path if it doesn't exist, including any parent directories needed
					dirSdCardPictures.mkdirs();
				}


				// Generate a filename that doesn't exist yet
				String dstFileUriStr = dirSdCardPictures.getAbsolutePath();
				if (dstFileUriStr != null) {
					dstFileUriStr = uniqueFileUri(dstFileUriStr, srcFileName, extension);
				}
				File dstPhotoFile = null;
				if (dstFileUriStr != null) {
					dstUri = Uri.parse(dstFileUriStr);
					if (dstUri != null) {
						dstPhotoFile = new File(dstUri.getPath());
					}
				}
				if (dstPhotoFile != null) {
					try {
						AssetFileDescriptor descriptor = getResources().getAssets().openFd(srcAssetPath);
						copyStream(descriptor, dstPhotoFile);

						/* Request Android to update its file index for this file so that it appears in its Gallery/camera etc. apps. */
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						dstUri = null;
					}
				}
			}
		}
		return dstUri;
	}


	/**
	 * Creates a unique file name at the directory specified
	 * @param dirPath		Full path of the directory
	 * @param fileName		Proposed file name, without extension
	 * @param extension		File name extension
	 * @return				Unique full file path
	 */
	private static String uniqueFileUri(String dirPath, String fileName, String extension) {
		// Tries the plain name first, then appends 1, 2, … with no separator. For example, with
		// wallpaper.jpg and wallpaper1.jpg taken, the result is wallpaper2.jpg.
		String tmpFileName = fileName + extension;
		int runningVal = 0;
		File fileCheck = new File(dirPath, tmpFileName);
		// The check and the later write are separate steps, so the name is unique only at the
		// moment of the check.
		while (fileCheck.exists()) {
			++runningVal;
			tmpFileName = fileName + runningVal + extension;
			fileCheck = new File(dirPath, tmpFileName);
		}
		return "file://" + dirPath + File.separator + tmpFileName;
	}


	/**
	 * Copies the content stream of a given AssetFileDescriptor into the designated file.
	 * @param descriptor		The AssetFileDescriptor to read from
	 * @param dstPhotoFile		The target file to create
	 * @throws IOException
	 */
	private static void copyStream(AssetFileDescriptor descriptor, File dstPhotoFile) throws IOException {
		final int COPY_BUFFER_SIZE = 8192;

		/* Copy file directly from app's assets to external storage */
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			is = new BufferedInputStream(descriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dstPhotoFile));

			// Read content and write out till end is reached
			while (true) {
				// read may return fewer bytes than the buffer holds, so only bytesRead bytes are
				// written each time.
				int bytesRead = is.read(buffer);
				if (bytesRead == -1)				// If input stream is exhausted
					break;
				os.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so exportImageUri skips the scanner broadcast for a failed
			// copy.
			throw e;
		} finally {
			try {
				if (is != null) is.close();
				// Closing the buffered output stream flushes its remaining bytes to the file.
				if (os != null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	/**
	 * Listens for wallpaper changes and shows a toast when the wallpaper was set directly
	 * through the wallpaper manager by this activity.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			// Toasts only for changes this activity started through the wallpaper manager. Changes
			// made by other apps or by the chooser pass silently.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	public final class PhotoAdapter extends RecyclerView.Adapter {

		private final LayoutInflater inflater;
		private ImageCache imageCache = null;
		private Context context;
		/**
		 * The array is read once, when the adapter is built. The item count stays fixed for the
		 * adapter's lifetime.
		 */
		int photoIndexArrayId = R.array.Gallery119950_photo_index_files;			// Initialize a default photo index array
		Resources resources = getResources();
		String[] photoIndexFiles = resources.getStringArray(photoIndexArrayId);


		public PhotoAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			imageCache = ImageCache.getInstance(context);
		}

		@Override
		public int getItemCount() {
			return photoIndexFiles.length;
		}

		@Override
		public void onBindViewHolder( RecyclerView.ViewHolder photoholder, int position) {

			// Load the thumbnail image for the view
			PhotoViewHolder viewHolder = (PhotoViewHolder) photoholder;

			if(viewHolder != null && viewHolder.thumbnail != null) {
				// The directory must match the prefix in getPhotoPath. Thumbnails come from
				// photo_index_files and full photos from photo_files, and both are addressed by
				// the same position.
				String assetName = "Gallery119950" + "/" + "gallery_723988_495624_119950" + "/" + photoIndexFiles[position];
				ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, assetName);
				// The tag holds the asset this view is waiting for. On a cache hit the image is
				// set at once and the tag is cleared.
				viewHolder.thumbnail.setTag(assetName);
				BitmapDrawable thumbnailImage = imageCache.get(assetName, task);
				if (thumbnailImage != null) {
					viewHolder.thumbnail.setImageDrawable(thumbnailImage);
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent,false);
			return new PhotoViewHolder(itemView);
		}




		// Holder acts as cache for the view object
		public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			public PhotoViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				// The context menu is attached only when at least one of its two items would be
				// shown.
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if(thumbnail != null) {
					// LinearLayout.LayoutParams assumes the thumbnail's parent in index_grid_entry
					// is a LinearLayout. Every cell is a thumbnailSize square.
					LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(
							thumbnailSize, thumbnailSize );
					thumbnail.setLayoutParams(photoParams);
				}
			}

			@Override
			public void onClick(View v) {
				int position = getAdapterPosition();
						try {

							// Get a reference to the content class dynamically
							Class contentClass = Class.forName("com.cydaza.gallery.lagu.vespa.Gallery119950_Content");

							// Then switch to the content view
							Intent intent = new Intent(Gallery119950.this, contentClass);
							// If the content activity is already in the task, the activities above
							// it are closed instead of stacking a second copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The content screen reads "index_position" to know which photo to
							// open.
							intent.putExtra("index_position", position);
							Navigator.start(Gallery119950.this, intent);
						} catch (ClassNotFoundException e) {
							// Content class not available; ignore the click
						}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

				// Remember which One of (many) has been selected
				int selected = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					// Add set wallpaper menu item
					menu.add(1, selected, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}

				if (shareEnabled) {
					// Add share menu item
					menu.add(3, selected, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}

	}

	@Override
	public void onDestroy() {
			super.onDestroy();

			// Remove wallpaper listener
			unregisterReceiver(wallpaperReceiver);
		}



}
