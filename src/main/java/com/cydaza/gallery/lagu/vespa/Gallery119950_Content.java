/*
 * Shows the photos bundled in the app's assets in a swipeable pager, with one fragment per entry
 * of a string-array resource of file names and matching title and caption arrays. The pager
 * adapter builds each page from those arrays and keeps weak references to live pages, so a caption
 * toggle can reach every page currently alive. Setting a wallpaper goes through a storage
 * permission check, copies the asset into a subfolder of the public Pictures folder, resolves a
 * media store URI and offers it through an attach-data chooser, with direct WallpaperManager calls
 * as the other route. A receiver registered in onCreate and unregistered in onDestroy reports
 * success only for those direct calls. Sharing sends a content URI built from the asset path.
 */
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses can show a different gallery by overriding the protected resource and asset-folder
 * getters, because every photo lookup below goes through them.
 */
public class Gallery119950_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Static, so one helper is shared by all instances; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	
	PhotoViewPager viewPager; 
	PhotoPagerAdapter pagerAdapter; 

	int pendingPosition = -1;
	
	/**
	 * When true, onCreate opens the pager on the page given by the "index_position" intent extra.
	 */
	private boolean restoreIndexFromIntent = true; 
	
	// Feature flags
	private boolean wallpaperEnabled = !com.cydaza.gallery.lagu.vespa.DeviceSupport.isWallpaperUnsupported(); 
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	
	// Broadcast receiver that receives a callback when the wallpaper has changed	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
			
	/**
	 * Set only on the direct WallpaperManager routes and cleared by the receiver or by an
	 * IOException, so the chooser route never shows the success toast.
	 */
	private boolean wallpaperSetPending = false;
	
	/**
	 * Overwritten in onCreate from saved state; each fragment created by getItem starts with
	 * whatever value this holds at that moment.
	 */
	private boolean captionsVisible = captionsEnabledByDefault; 
	
	// The app's image cache, passed to each photo fragment
	private ImageCache imageCache = null;
	
	
	
	private Uri copyImageToPictures(int index, boolean wallpaper) {
		Uri internalImageUri = null; 
		Uri storageUri = null; 
		
		// Get the relative path to the selected file, based on its index
		String assetPath = getPhotoPath(index); 
		
		if (assetPath != "") {
			// Get a URI from the asset 
			internalImageUri = Uri.parse(assetPath);
			if (internalImageUri != null) {
				// Create a filename using the last part of the asset name
				String targetFilename = internalImageUri.getLastPathSegment(); 
				String targetExtension = targetFilename.substring(targetFilename.lastIndexOf("."));
				String baseFilename;
				
				if (wallpaper) {
					if ((targetFilename != null) && (!"".equals(targetFilename))) {
						targetExtension = targetFilename.substring(targetFilename.lastIndexOf("."));
						baseFilename = "wallpaper";
					} else {
						baseFilename = "wallpaper";
						targetExtension = ".jpg";
					}
				} else {
					if ((targetFilename != null) && (!"".equals(targetFilename))) {
						baseFilename = targetFilename;
					} else {
						baseFilename = "image";
						targetExtension = ".jpg";
					}
				}
				
				// Get the target "Pictures" folder 
		        File storagePicturesFolder;
		        // Both branches resolve to the same subfolder of Pictures; the public-directory
		        // API exists only from Froyo on, so older devices build the path from the storage
		        // root.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		        	storagePicturesFolder = new File(Environment.getExternalStoragePublicDirectory(
		    	            Environment.DIRECTORY_PICTURES), File.separator + "Gallery & Lagu Vespa");
		        } else {
		        	storagePicturesFolder = new File(Environment.getExternalStorageDirectory() 
		        			+ File.separator + "Pictures" + File.separator + "Gallery & Lagu Vespa");
		        }
		        
				// The result of mkdirs is not checked; if the folder cannot be made, opening the
				// output stream in copyAssetToFile throws an IOException, and the catch below
				// turns that into a null result.
				if (!storagePicturesFolder.exists()) {
					storagePicturesFolder.mkdirs();
				}

				// Create a URI for the file in the Pictures folder 
				String targetPathAsString = storagePicturesFolder.getAbsolutePath(); 
				if (targetPathAsString != null) {
					targetPathAsString = uniqueFileUri(targetPathAsString, baseFilename, targetExtension); 
				}
				if (targetPathAsString != null) {
					storageUri = Uri.parse(targetPathAsString); 
				}
				
				// Create a new File object for the local storage file
				File storageFile = null;
				if (storageUri != null) {
					storageFile = new File(storageUri.getPath()); 
				}
				
				if (storageFile != null) { 
		            try {
		            	// Get an input stream for the app's asset file, and use it to copy its data 
		            	// to the new file
			            AssetFileDescriptor srcFileDescriptor = getResources().getAssets().openFd(assetPath);  
			            copyAssetToFile(srcFileDescriptor, storageFile); 
			            
				        // Tell the media scanner about the new file so that it is immediately available to user
			            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, storageUri);
			            sendBroadcast(scanIntent);
		            }
		            catch (IOException ioe) {
		            	ioe.printStackTrace();
		            	storageUri = null;
		            } 
				}
			}
		}
		
		return storageUri;
	}
	
	/**
	 * Probes names until one is free, e.g. with wallpaper.jpg and wallpaper1.jpg present, the loop
	 * tries wallpaper1.jpg, then wallpaper2.jpg, and returns that.
	 */
	private static String uniqueFileUri(String storagePath, String targetFilenameBase, String targetFilenameExtension) {
		String targetFilename = targetFilenameBase + targetFilenameExtension; 
		
		File targetFile = new File(storagePath, targetFilename);
		
		int n = 0; 
		while (targetFile.exists()) {
			n++; 
			targetFilename = targetFilenameBase + n + targetFilenameExtension; 
			targetFile = new File(storagePath, targetFilename);
		}
		
		return "file://" + storagePath + File.separator + targetFilename;
	}
	
	/**
	 * Set to 2 before each request; onRequestPermissionsResult matches the literal 2, so the two
	 * must stay equal.
	 */
	private int storageRequestCode; 
	
	/**
	 * With permission already granted, the wallpaper is set at once. Otherwise the request is
	 * made, after a rationale dialog when the system asks for one, and the grant comes back
	 * through onRequestPermissionsResult. Cancel in the dialog ends the flow with no request.
	 */
	private void checkStoragePermission() {
		storageRequestCode = 2;
		
		boolean hasPermission = (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            String rationaleMessage = getString(R.string.file_save_permission_request); 
	            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	                @Override
	                public final void onClick(DialogInterface dialog, int which) {
	                switch (which){
	                case DialogInterface.BUTTON_POSITIVE:
	                    ActivityCompat.requestPermissions(Gallery119950_Content.this,
	                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                            storageRequestCode);
	                    break;
	                case DialogInterface.BUTTON_NEGATIVE:
	                    //No button clicked
	                    break;
	                }
			    }
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			AlertDialog dialog = builder.setMessage(rationaleMessage)
	             .setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create();
			dialog.show(); 
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    storageRequestCode);
	        }
		} else {
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}
	
	/**
	 * instantiateItem returns the fragment already attached at that position or creates one
	 * through getItem, so state reaches the live page. Out-of-range indexes, such as position + 1
	 * on the last page, are ignored.
	 */
	private void applyFragmentState(int fragmentIndex, boolean captionVisible, boolean animated) {
		if (fragmentIndex >= 0 && fragmentIndex < pagerAdapter.getCount()) {
			PhotoViewerFragment currentFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, fragmentIndex);
			if (currentFragment != null) {
				currentFragment.setCaptionVisible(captionVisible, animated);
			}
		}
	}
	
	/**
	 * Copies in 8 KB chunks and closes both streams in the finally block; any IOException is
	 * printed and rethrown so the caller can report failure.
	 */
	private static void copyAssetToFile(AssetFileDescriptor srcFileDescriptor, File targetFile) throws IOException {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        byte[] buf = new byte[8192]; 
        
        try {
            is = new BufferedInputStream(srcFileDescriptor.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(targetFile));

            int count; 
            // read returns -1 only at end of stream, and a chunk may be shorter than the buffer,
            // so only count bytes are written.
            while ((count = is.read(buf)) != -1) {
            	os.write(buf, 0, count);
            }
        } catch (IOException ioe) {
        	ioe.printStackTrace(); 
        	throw ioe;
        } finally {
            try {
            	if (is != null) {
            		is.close();
            	}
            	if (os != null) {
            		os.close(); 
            	}
            }
            catch (IOException ioe) {
            	ioe.printStackTrace(); 
            	throw ioe; 
            }
        }
    }
	
	/**
	 * Returns null when sharing is off or the index has no photo path; otherwise it returns a
	 * chooser wrapping an ACTION_SEND whose stream is the provider URI plus the asset path, e.g.
	 * ".../FileAssetProvider/" followed by the asset folder and "a.jpg". The type is always
	 * image/jpeg.
	 */
	private Intent createShareIntent(int index) {
		Intent intent = null; 		
		if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String assetPath = getPhotoPath(index); 
				if (assetPath != "") {
					Uri fileProviderUri = Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + assetPath);
		            intent.putExtra(Intent.EXTRA_STREAM, fileProviderUri);
				} else {
					intent = null;
				}
	        }
	        if (intent != null) {
	        	intent = Intent.createChooser(intent, getString(R.string.share_using));
	        }
		}
		return intent; 
	}
	
	/**
	 * Returns an empty string when the index is outside the file array or its entry is blank;
	 * callers treat that as "no photo". For example, entry "a.jpg" yields the asset folder
	 * followed by "a.jpg".
	 */
	private String getPhotoPath(int index) {
		String photoPath = "";
		
		String[] photoFileArray = getResources().getStringArray(getPhotoFilesResId());
		if ((index >= 0) && (index < photoFileArray.length) && (!"".equals(photoFileArray[index]))) {
			photoPath = getAssetFolder() + photoFileArray[index];
		}
		
		return photoPath;
		
	}
	
	// This gallery's photos and title; Gallery119949_Content overrides them for its own gallery.
	protected int getPhotoFilesResId() {
		return R.array.Gallery119950_photo_files;
	}
	
	protected int getPhotoTitlesResId() {
		return R.array.Gallery119950_photo_titles;
	}
	
	protected int getPhotoCaptionsResId() {
		return R.array.Gallery119950_photo_captions;
	}
	
	/**
	 * The trailing slash is needed because file names are appended directly to this folder.
	 */
	protected String getAssetFolder() {
		return "Gallery119950/gallery_723988_495624_119950/";
	}
	
	protected int getTitleResId() {
		return R.string.Gallery119950_activity_title;
	}
	
    /**
     * On Gingerbread and later, or when ActivityFallback is enabled, the asset is copied to
     * Pictures, turned into a media store content URI and offered through an ACTION_ATTACH_DATA
     * chooser. If no app can handle that, either the fallback is shown or the asset stream goes
     * straight to WallpaperManager. On older devices without the fallback, only the direct
     * WallpaperManager route is used.
     */
    private void setAsWallpaper(int currentPagerIndex) {    	
    	Uri wallpaperUri = null; 
    	
    	if (wallpaperEnabled) {
	        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (ActivityFallback.isEnabled())) {
	        	if (wallpaperEnabled) {
	        		String assetPath = getPhotoPath(currentPagerIndex); 
	        		if (assetPath != "") {
		    			// Copy the selected app asset to Pictures and get its media store Uri
	        			wallpaperUri = copyImageToPictures(currentPagerIndex, wallpaperEnabled); 
	        			if (wallpaperUri == null) {
	        				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	        				return;
	        			}
	        			File storageFile = new File(wallpaperUri.getPath());
	        			
	        			String imageFilePath = storageFile.getAbsolutePath(); 
	        			// Looks up the media store row whose DATA column matches the copied file's
	        			// absolute path.
	        			Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	        					new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
	        	                new String[] { imageFilePath }, null);

	        	        if (imageCursor != null && imageCursor.moveToFirst()) {
	        	            // A found row becomes a content URI, e.g. _ID 42 gives
	        	            // EXTERNAL_CONTENT_URI with "/42" appended.
	        	            int imageID = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
	        	            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageID));
	        	        } else if (storageFile.exists()) {
	        	            ContentValues values = new ContentValues();
	        	            values.put(MediaStore.Images.Media.DATA, imageFilePath);
	        	            wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        			} 
	        			// Closed after both branches, since the cursor is still open whether or
	        			// not a row was found.
	        			if (imageCursor != null) {
	        				imageCursor.close();
	        			}
	        		}
	        	}
	        	
	        	if (wallpaperUri != null) {
	    			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	    			intent.setDataAndType(wallpaperUri, "image/*");
	    			intent.putExtra("mimeType", "image/*");
	    			
	    			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title)); 
	    			// NEW_TASK lets the chooser start its own task.
	    			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			
	    			getActivityTitleForAnalytics();
	    			
	    			try {
	    				startActivity(chooserIntent);
	    			}
	    			catch (ActivityNotFoundException e) {
	    				if (ActivityFallback.hasFallback()) {
	    					ActivityFallback.showFallback(this); 
	    				} else {
			    			try {
			    				String assetPath = getPhotoPath(currentPagerIndex); 
			    				if (assetPath != "") {        		
						        	// Set before setStream so that the wallpaper-changed broadcast
						        	// this triggers finds the flag and shows the success toast.
						        	wallpaperSetPending = true; 
						            InputStream is = getResources().getAssets().open(assetPath);
						            try {
						            	WallpaperManager.getInstance(this).setStream(is);
						            } finally {
						            	is.close();
						            }
						            getActivityTitleForAnalytics();
			    				}
				            }
				            catch (IOException ioe) {
				            	wallpaperSetPending = false;
				            	 Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				            }
			    			catch (NullPointerException npe) {
			    				// No wallpaper facility
			    			}
	    				}
	    				
	    			}
	    		}
			} else {
				if (wallpaperEnabled) {
	        		String assetPath = getPhotoPath(currentPagerIndex); 
	        		if (assetPath != "") {        		
			            try {
				        	wallpaperSetPending = true; 
				            InputStream is = getResources().getAssets().open(assetPath);
				            try {
				            	WallpaperManager.getInstance(this).setStream(is);
				            } finally {
				            	is.close();
				            }
			
				            getActivityTitleForAnalytics();
			            }
			            catch (IOException ioe) {
			            	wallpaperSetPending = false;
			            	 Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			            }
	        		}
	        		
				}
			}
        
    	}
    }
    
	// ViewPager page change callbacks
	@Override
	public final void onPageScrollStateChanged(int state) {} 
	/**
	 * During a drag both the current page and the one to its right can be on screen, so both get
	 * the caption state without animation.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		applyFragmentState(position, captionsVisible, false);
		applyFragmentState(position + 1, captionsVisible, false);
	}
	/**
	 * The newly selected page gets the current caption state, in case it was created before the
	 * last toggle.
	 */
	@Override
	public final void onPageSelected(int position) {
		viewPager.contextMenuView = null; 
		applyFragmentState(position, captionsVisible, false);	
	}
	
	
	// Adapter that is used to provide photo viewer fragments for the ViewPager
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			// The page count is the length of the file array; getItem indexes the title and
			// caption arrays by the same position, so they must be at least as long.
			return getResources().getStringArray(getPhotoFilesResId()).length;
		}

    	/**
    	 * Maps each position to the fragment last created there. References are weak so the map
    	 * never keeps a destroyed page alive, and destroyItem clears the reference but keeps the
    	 * key. onOptionsItemSelected reads this map to update captions on every live page.
    	 */
    	Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    	
    	@Override
    	public final void destroyItem(ViewGroup container, int position, Object object) {
    	    super.destroyItem(container, position, object);
    	    WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
    	    if (fragmentRef != null) {
    	    	fragmentRef.clear();
    	    }
    	}

    	@Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment for this position or one built by
            // getItem; any older reference for the position is cleared before the new one is
            // stored.
            final Object item = super.instantiateItem(container, position);

            if (item != null) {
            	// The cast relies on getItem creating only PhotoViewerFragment pages.
            	final PhotoViewerFragment fragment = (PhotoViewerFragment) item;
            	
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    	
		@Override
		public final Fragment getItem(int position) {
			final Resources resources = getResources(); 
			PhotoViewerFragment fragment = null;
			if (resources != null) {
				String[] photoFileArray = resources.getStringArray(getPhotoFilesResId());
				String[] photoTitleArray = resources.getStringArray(getPhotoTitlesResId());
				String[] photoCaptionArray = resources.getStringArray(getPhotoCaptionsResId());
				
				if ((photoFileArray != null) && (photoTitleArray != null) && (photoCaptionArray != null)) {
					// Each page gets the full asset path, its title and caption, the caption state
					// at creation time and the shared image cache.
					fragment = PhotoViewerFragment.newInstance(getAssetFolder() + photoFileArray[position], photoTitleArray[position], photoCaptionArray[position], captionsVisible, imageCache); 
				}
			}
			// Stays null only when resources or one of the arrays is unavailable.
			return fragment;
		}

	}
	
	
	// Broadcast receiver that is notified when the wallpaper has been changed
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// ACTION_WALLPAPER_CHANGED arrives for any wallpaper change; the toast appears only
			// when a direct set is pending, and clearing the flag limits it to one toast per set.
			if (wallpaperSetPending) {
				 Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				 wallpaperSetPending = false;
			}
		}

    }

    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    }

	/**
	 * Code 2 is the storage request from checkStoragePermission. On a grant, the wallpaper comes
	 * from the page current now, which may differ from the one current when the request began. A
	 * denial does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(viewPager.getCurrentItem());
				}
				return;
			}
		}
		// Other permissions
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	
	// Activity setup and shutdown methods
	
	// Returns the title of the activity for use in analytics, where available 
	@Override
	protected String getActivityTitleForAnalytics() {
		// Built from getTitleResId, so a subclass changes the analytics title and the toolbar
		// title through that one getter.
		return getString(getTitleResId());
	}
	
	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style returned by the
	 * superclass passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int detailOverridesResId = super.getDetailOverridesResId();
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverridesResId;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false; 
	}
	
	// Returns the array of parent activity class names, defined in Resources, to the superclass
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	// Returns "Photo" for the activity type for use in analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	// Returns true or false based on the parent activity information defined for the class
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

    /**
     * Caption state is restored before the adapter exists, so the first fragments are built with
     * the right value. The adapter is attached before setCurrentItem so the requested page can be
     * selected.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
        
        setToolbarTitle(getTitleResId());
	        
        if (savedInstanceState != null) {
        	// A missing key defaults to captions shown.
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
        	captionsVisible = captionsEnabledByDefault;
        }
        
        imageCache = ImageCache.getInstance(this);
        
        IntentFilter filter = new IntentFilter(android.content.Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
                        
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager); 
        // The 16 dp gap between pages is converted to pixels, e.g. 32 px at a display density of
        // 2.0.
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        
      	if (restoreIndexFromIntent) { 
      		Bundle bundle = getIntent().getExtras(); 
      		int indexPosition = -1; 
	        
      		if (bundle != null) {
      			indexPosition = bundle.getInt("index_position", -1);
      		}
	        
      		// -1 means no index was passed; for example, an extra of 3 opens the fourth photo
      		// without a scroll animation.
      		if (indexPosition != -1) {
      			viewPager.setCurrentItem(indexPosition, false);
      		}   
      	}
      	
	
	AdBannerLoader.load(this, findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
      
	
    }
    

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver never outlives the
        // activity.
        unregisterReceiver(wallpaperReceiver); 
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Reads the caption flag before super restores the fragments.
    	if (savedInstanceState != null) {
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
    	
		super.onRestoreInstanceState(savedInstanceState);
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    // Save caption visibility to the saved instance state bundle
    @Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    if (outState != null) {
	    	// Same "CaptionState" key that onCreate and onRestoreInstanceState read back.
	    	outState.putBoolean("CaptionState", captionsVisible); 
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
			
			
	// Options menu/context menu related methods and settings
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(R.string.photo_context_menu_title);
	    // Each item is added only while its feature flag is on, so a disabled feature never
	    // appears in the menu.
	    if (wallpaperEnabled) {
	    	// Group ids identify the action in onContextItemSelected: 1 sets the wallpaper and 3
	    	// shares. Neither item has an id of its own.
	    	menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
	    }
	    if (shareEnabled) {
	    	menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// The action applies to the page showing when the item is picked.
		int currentPagerIndex = viewPager.getCurrentItem();
		if (currentPagerIndex != -1) { 
			switch (item.getGroupId()) {
			case (1): 
				if (wallpaperEnabled) {
					checkStoragePermission();
					
				}
				result = true;
				break;
				
			// Group 2 is consumed with no action; onCreateContextMenu adds no item to it.
			case (2): 
				result = true;
				break;
				
			case (3): 
				if (shareEnabled) {
					Intent shareIntent = createShareIntent(currentPagerIndex);
					// Null when the page has no photo path, in which case nothing is started.
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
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
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The inflated menu supplies the captions and wallpaper items, which are removed when
	    // their feature is off. The share item is added here in code with id R.id.share, which
	    // onOptionsItemSelected handles.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.photo_viewer_options_menu, menu);
	    
	    if (menu != null) {
	    	if (!captionsEnabledByDefault) {
	    		menu.removeItem(R.id.captions);
	    	}
	    	
	    	if (!wallpaperEnabled) {
	    		menu.removeItem(R.id.set_as_wallpaper);
	    	}
	    }
	    	    
	    if (shareEnabled) {
	    	MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    }
	    
	    // Returning the superclass result lets it decide whether the menu is shown.
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.captions:
			// The current page animates its caption change. Every other page with a live fragment
			// switches instantly, e.g. with five pages and page 2 current, pages 0, 1, 3 and 4
			// change without animation if alive. Pages not alive pick up captionsVisible when
			// getItem builds them later.
			captionsVisible = !captionsVisible;
			int currentPagerIndex = viewPager.getCurrentItem();
			applyFragmentState(currentPagerIndex, captionsVisible, true);
			int i = 0;
			for (i = 0; i < pagerAdapter.getCount(); i++) {
				WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
				PhotoViewerFragment currentFragment = null; 
				if (fragmentRef != null) {
					Fragment fragment = fragmentRef.get(); 
					if (fragment != null) {
						currentFragment = (PhotoViewerFragment)fragment; 
					}
				}
				if ((i != currentPagerIndex) && (currentFragment != null)) {
					currentFragment.setCaptionVisible(captionsVisible, false);
				}
			}
			break;
		// Same permission-checked route as the context menu's wallpaper item.
		case R.id.set_as_wallpaper:
			checkStoragePermission();
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent(this.viewPager.getCurrentItem());
			startActivity(shareIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	/**
	 * photo_main must contain the pager and the ad layout that onCreate looks up by id.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
 
}
