package com.cydaza.gallery.lagu.vespa;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Detail screen that pages through the Gallery119952 photos. It registers itself as the pager's
 * page change listener in onCreate, and it offers set-as-wallpaper and share from both the options
 * menu and the context menu.
 */
public class Gallery119952_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	// Photo pager and adapter that supply the data
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

	/** Helper class that checks whether a parent screen exists for this activity. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Request code for permission requests. */
	private static final int REQUEST_STORAGE_PERMISSION = 2;

	/** Code of the pending permission request. */
	private int permissionRequestCode;

	int selectedPosition = -1;

	/** Whether to scroll to the index passed in the launching intent. */
	private boolean useIntentIndex = true;

	/** Whether the set-as-wallpaper action is allowed here. */
	private boolean wallpaperAllowed = !DeviceSupport.isWallpaperUnsupported();

	/** Whether the share action is allowed here. */
	private boolean shareAllowed = true;

	/** Whether captions are displayed by default. */
	private boolean captionsDefault = true;

	/** Indicates whether captions for pictures are enabled. */
	private boolean captionsVisible = captionsDefault;

	/** The app's image cache, passed to each photo page. */
	private ImageCache imageCache = null;

	/**
	 * Create the Intent needed to share given image.
	 * @param currentItem Position of the item to share in the photos array.
	 * @return Intent for sharing the image, if successful. Otherwise, null.
	 */
	private Intent createShareIntent(int currentItem) {
		Intent chooser = null;

		if (shareAllowed) {
			Intent shareIntent = null;
			if (shareAllowed) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");

				String picAssetPath = getPhotoPath(currentItem);
				if (picAssetPath != "") {
					// The relative asset path is appended to the provider authority, so the
					// receiving app reads the image through that provider rather than from a file.
					Uri fileAssetUri = Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + picAssetPath);
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileAssetUri);
				} else {
					shareIntent = null;
				}
			}

			if (shareIntent != null) {
				chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return chooser;
	}

	/**
	 * Retrieves the asset path of the photo file at the specified index, reading from the
	 * Gallery119952_photo_files array.
	 * @param index Position of the file.
	 * @return Asset file path for the photo at the specified position, or empty string if not found.
	 */
	private String getPhotoPath(int index) {
		// Determine the path of the photo to give to wallpaper manager.
		// This assumes the photos were placed in the assets folder.
		String picAssetPath = "";
		String[] picFileNames = getResources().getStringArray(R.array.Gallery119952_photo_files);

		// The index must fall inside the file array and name a non-empty entry. Anything else
		// yields "", which every caller checks before use.
		if (index >= 0 && index < picFileNames.length
				&& !"".equals(picFileNames[index])) {
			picAssetPath = "Gallery119952/gallery_723988_495624_119952/" + picFileNames[index];
		}

		return picAssetPath;
	}

	/**
	 * Makes the specified photo the current wallpaper.
	 * @param currentItem Position of the photo in the photos array.
	 */
	private void setPhotoAsWallpaper(int currentItem) {
		if (wallpaperAllowed) {
			// API 9 and up, or an enabled fallback, goes through an ACTION_ATTACH_DATA chooser
			// using a copy in Pictures. Other builds stream the asset straight into
			// WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || ActivityFallback.isEnabled()) {
				Uri picFileUri = null;
				if (wallpaperAllowed) {
					// Determines the path of the given photo within the assets folder.
					String picAssetPath = getPhotoPath(currentItem);
					if (picAssetPath != "") {
						// Copies the photo to pictures folder and use it to update the wallpaper
						picFileUri = copyAssetToPictures(currentItem, wallpaperAllowed);
						if (picFileUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}
						File file = new File(picFileUri.getPath());

						String filePath = file.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{filePath}, null);
						Uri uri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							Uri baseUri = Uri.parse("content://media/external/images/media");
							uri = Uri.withAppendedPath(baseUri, "" + id);
						} else if (file.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}

						if (uri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uri, "image/*");
							intent.putExtra("mimeType", "image/*");

							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// NEW_TASK lets the chooser start as its own task.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException ex) {
								// For systems that don't provide the usual set-as-wallpaper flow,
								// start a new activity to set the wallpaper.
								if (ActivityFallback.hasFallback()) {
									ActivityFallback.showFallback(this);
								} else {
									// startActivity didn't work so use the older method in case that works.
									try {
										if (picAssetPath != "") {
											try {
												// Flag that the wallpaper is being set. The receiver
												// displays a toast when the wallpaper change takes place.
												wallpaperPending = true;

												InputStream istr = getResources().getAssets().open(picAssetPath);
												WallpaperManager manager = WallpaperManager.getInstance(this);
												try {
													manager.setStream(istr);
												} finally {
													istr.close();
												}

												getActivityTitleForAnalytics();
											} catch (IOException e) {
												// The flag is cleared on failure, so a later
												// wallpaper change made elsewhere does not show a
												// success toast.
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper,
														Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {}
								}
							}

						}
					}
				}
			} else if (wallpaperAllowed) {
				String picAssetPath = getPhotoPath(currentItem);
				try {
					if (picAssetPath != "") {
						// Flag that the wallpaper is being set. The receiver
						// displays a toast when the wallpaper change takes place.
						wallpaperPending = true;

						InputStream istr = getResources().getAssets().open(picAssetPath);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						try {
							manager.setStream(istr);
						} finally {
							istr.close();
						}

						getActivityTitleForAnalytics();
					}
				} catch (IOException e) {
					// The flag is cleared on failure, so a later wallpaper change made elsewhere
					// does not show a success toast.
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Copies the photo asset to the Pictures folder and returns the file URI of the copy.
	 */
	private Uri copyAssetToPictures(int position, boolean isWallpaper){
		File file = null;
		String assetFileName = getPhotoPath(position);
		if (assetFileName != "") {
			Uri assetUri = Uri.parse(assetFileName);
			if (assetUri != null) {
				// Picks the target file name and extension.
				String picFileName = assetUri.getLastPathSegment();
				// The extension keeps its dot, e.g. "sunset.png" gives ".png".
				String picFileExt = picFileName.substring(picFileName.lastIndexOf("."));
				if (isWallpaper) {
					if (picFileName != null && !"".equals(picFileName)) {
						picFileExt = picFileName.substring(picFileName.lastIndexOf("."));
						// Wallpaper copies are always named "wallpaper" plus the original
						// extension. uniqueFileUri then adds a number when that name is taken.
						picFileName = "wallpaper";
					} else {
						picFileName = "wallpaper";
						picFileExt = ".jpg";
					}
				} else if (picFileName == null || "".equals(picFileName)) {
					picFileName = "image";
					picFileExt = ".jpg";
				}

				// Creates a new folder, if it does not exist.
				File picFolder;
				// API 8 and up asks for the public Pictures directory. Older builds assemble the
				// same location by hand, so both paths end in the same folder name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picFolder = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Gallery & Lagu Vespa");
				} else {
					picFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Gallery & Lagu Vespa");
				}
				if (!picFolder.exists()) {
					picFolder.mkdirs();
				}

				// Generates unique file uri
				String picFolderPath = picFolder.getAbsolutePath();
				if (picFolderPath != null) {
					picFolderPath = uniqueFileUri(picFolderPath, picFileName, picFileExt);
				}

				Uri picFileUri = null;
				if (picFolderPath != null) {
					picFileUri = Uri.parse(picFolderPath);
					if (picFileUri != null) {
						file = new File(picFileUri.getPath());
					}
				}

				// Creates target file for copying the photo
				if (file != null) {
					try {
						copyStream(getResources().getAssets().openFd(assetFileName), file);

						// Refresh the media store
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						// The media scan is only requested here, so the caller's MediaStore query
						// may not see the file yet. That is why the caller falls back to inserting
						// the row itself.
						mediaScanIntent.setData(picFileUri);
						sendBroadcast(mediaScanIntent);

						return picFileUri;
					} catch (IOException e) {
						e.printStackTrace();
						// No URI is returned when the copy throws, so a missing or partial copy
						// is never offered.
						return null;
					}
				} else {
					return picFileUri;
				}
			}
		}
		return null;
	}

	/**
	 * Generate unique name for saved file
	 */
	private static String uniqueFileUri(String folder, String fileName, String fileExt) {
		int count = 0;
		String newFileName = fileName + fileExt;
		File f = new File(folder, newFileName);
		while (f.exists()) {
			count++;

			newFileName = fileName + count + fileExt;
			f = new File(folder, newFileName);
		}
		return "file://" + folder + File.separator + newFileName;
	}


	/**
	 * Checks whether storage permission has been granted. If permission is needed, it will be
	 * requested.
	 */
	private void checkStoragePermission() {
		// The code is kept in a field so the dialog's positive button re-requests with the same
		// code. onRequestPermissionsResult only acts on REQUEST_STORAGE_PERMISSION.
		permissionRequestCode = REQUEST_STORAGE_PERMISSION;

		// Check if permission has been granted already.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				// Set up the message to display.
				String message = getString(R.string.file_save_permission_request);

				// Set up the OnClickListener
				android.content.DialogInterface.OnClickListener listener =
						new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission again.
							ActivityCompat.requestPermissions(Gallery119952_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						// Declining leaves the wallpaper unchanged and does not ask again.
						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							break;
						}
					}
				};

				// Present the alert.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener);

				builder.create().show();
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);}
		} else {
			// Permission was already granted, so set the wallpaper.
			setPhotoAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Determines whether wallpaper change is pending. If true, then an "wallpaper set successfully"
	 * toast is shown upon the actual change.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Receiver that responds to wallpaper changes.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	/**
	 * Wallpaper change handler.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		/**
		 * Callback for responding to an intent.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Displays a "wallpaper set successfully" message whenever a wallpaper change
			// requested by this screen has taken place.
			if (wallpaperPending) {
				// The toast appears only while a request from this screen is pending. Clearing the
				// flag gives one toast per request, and wallpaper changes from other apps stay
				// silent.
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While scrolling, both the current page and the next one can be on screen, so both get
		// the current caption state. A position past the last page is dropped by the bounds check
		// in applyCaptionState.
		applyCaptionState(position, captionsVisible, false);
		applyCaptionState(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.contextMenuView = null;

		applyCaptionState(position, captionsVisible, false);
	}

	/** Pager adapter for user's photos. */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak references let fragments the pager has torn down be collected. The captions toggle
		 * walks this map to reach the loaded pages.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Only the reference is cleared and the map entry stays, so later lookups at this
			// position get null from get().
			super.destroyItem(container, position, object);
			// Remove the fragment reference for that has been torn down.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null)
				fragmentRef.clear();
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery119952_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			// Get photo for that Position within the photos array
			Resources res = getResources();
			Fragment fragment = null;
			if (res != null) {
				String files[] = res.getStringArray(R.array.Gallery119952_photo_files);
				String titles[] = res.getStringArray(R.array.Gallery119952_photo_titles);
				String captions[] = res.getStringArray(R.array.Gallery119952_photo_captions);

				if (files != null && titles != null && captions != null) {
					// Position indexes the files, titles and captions arrays alike. These must
					// have at least getCount() entries, which is the length of the files array.
					String picAssetPath = "Gallery119952/gallery_723988_495624_119952/" + files[position];
					fragment = PhotoViewerFragment.newInstance(picAssetPath, titles[position], captions[position], captionsVisible, imageCache);
				}
			}

			return fragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object fragObject = super.instantiateItem(container, position);
			if (fragObject != null) {
				// Every item comes from getItem, so the object is always a PhotoViewerFragment.
				Fragment fragment = (PhotoViewerFragment) fragObject;

				// Remove the fragment reference for that position just before inserting a new one.
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null)
					fragmentRef.clear();

				// Keep a weak reference for the current fragment.
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return fragObject;
		}
	}

	/**
	 * Shows or hides the caption of the page at the specified position.
	 *
	 * @param position Position in the list of items.
	 * @param visible True to show the caption, false to hide it.
	 * @param slide True to animate the caption toggle, false to make it immediate.
	 */
	private void applyCaptionState(int position, boolean visible, boolean slide) {
		PhotoViewerFragment fragment;

		// Check if there is at least one item and that the specified position is within bounds.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// FragmentStatePagerAdapter hands back the fragment already created for a position.
			// This call also refreshes fragmentRefs for it.
			fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

			if (fragment != null) {
				fragment.setCaptionVisible(visible, slide);
			}
		}
	}

	/**
	 * Helper method for copying the photo file from the assets location to the destination file.
	 * @param src Source Asset file descriptor.
	 * @param dst Destination File.
	 * @throws IOException I/O exception with the copy operation.
	 */
	private static void copyStream(AssetFileDescriptor src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The copy uses an 8 KiB buffer. read returns -1 at end of stream, which ends the
			// loop.
			byte[] buffer = new byte[8 * 1024];
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));

			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// An IOException from close is rethrown and replaces any exception already thrown by
			// the copy.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery119952_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Retrieve the overrides style using the parent method.
		int pinnedOverridesId = super.getDetailOverridesResId();

		// Custom behavior: unpinned styles are replaced by their pinned counterparts.
		if (pinnedOverridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			pinnedOverridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (pinnedOverridesId == R.style.DetailOverrides_UnpinnedNoImage) {
			pinnedOverridesId = R.style.DetailOverrides_PinnedNoImage;
		}

		return pinnedOverridesId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Only display the option to go up if a parent screen actually exists.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentItem = pager.getCurrentItem();
		boolean handled = false;

		// Group ids carry the action because every item id is 0: 1 is wallpaper and 3 is share,
		// matching onCreateContextMenu. Group 2 is consumed with no action.
		if (currentItem != -1)
			switch (item.getGroupId()) {
			case 1: // set as wallpaper
				if (wallpaperAllowed) {
					checkStoragePermission();
				}

				handled = true;
				break;
			case 2:
				handled = true;
				break;
			case 3: // share
				if (shareAllowed) {
					Intent shareIntent = createShareIntent(currentItem);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			} else {
				return super.onContextItemSelected(item);
			}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Display the proper activity title for these photos.
		setToolbarTitle(R.string.Gallery119952_activity_title);

		if (savedInstanceState != null) {
			// With no saved value, captions start visible.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsDefault;
		}

		imageCache = ImageCache.getInstance(this);

		// Register the wallpaper change receiver
		IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		// Retrieve the pager and configure it with the photo data and adapter.
		this.pager = this.findViewById(R.id.pager);
		// 16 dp is converted to pixels, e.g. 32 px at a density of 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (useIntentIndex) {
			int indexFromIntent = -1;
			// Checks if intent was launched with an index number, and scroll accordingly.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				indexFromIntent = extras.getInt("index_position", -1);
			}

			// The "index_position" extra picks the starting page, and -1 means none was given. The
			// pager jumps there without animation.
			if (indexFromIntent != -1) {
				pager.setCurrentItem(indexFromIntent, false);
			}
		}

		final LinearLayout contentView = findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, contentView, AdPlacement.Slot.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperAllowed) {
			// Only the group id is read in onContextItemSelected.
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);// groupId, itemId, order, title
		}

		if (shareAllowed) {
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share); // groupId, itemId, order, title
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperAllowed) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareAllowed) {
			// The share item is added in code rather than from the menu resource, and only when
			// sharing is allowed.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				// SHOW_AS_ACTION_ALWAYS: always show in the action bar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				// SHOW_AS_ACTION_ALWAYS: always show in the action bar.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister the wallpaper change receiver
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share: {
			int currentItem = pager.getCurrentItem();
			Intent shareIntent = createShareIntent(currentItem);
			startActivity(shareIntent);
		}
		break;
		case R.id.captions: {
			captionsVisible = !captionsVisible;
			int currentItem = pager.getCurrentItem();

			// Update caption of active photo first.
			applyCaptionState(currentItem, captionsVisible, true);

			// Update captions of the other loaded photos without animation.
			PhotoViewerFragment fragment = null;
			// The current page was already animated above. The other pages that are still loaded
			// switch instantly, and pages whose fragments are gone pick the state up when
			// recreated.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
				if (fragmentRef != null) {
					fragment = (PhotoViewerFragment) fragmentRef.get();
				} else {
					fragment = null;
				}
				if (i != currentItem && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
		}
		break;
		case R.id.set_as_wallpaper: {
			checkStoragePermission();
		}
		break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// A cancelled request delivers empty arrays, so nothing is set then.
		case REQUEST_STORAGE_PERMISSION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Set the wallpaper if permission was granted.
				setPhotoAsWallpaper(pager.getCurrentItem());
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (bundle != null) {
			// This key must match the reads in onCreate and onRestoreInstanceState.
			bundle.putBoolean("CaptionState", captionsVisible);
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
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
}
