/*
 * An activity that pages through photos bundled as app assets, showing one PhotoViewerFragment for
 * each entry of the Gallery119953_photo_files array. From the menus the user can toggle captions,
 * share the current photo through a content URI, or set it as wallpaper. A wallpaper request goes
 * through requestWallpaperPermission, which may show a rationale dialog and then wait for
 * onRequestPermissionsResult, before setAsWallpaper runs. setAsWallpaper either streams the asset
 * into WallpaperManager, or copies it to Pictures, registers it in MediaStore and opens an
 * ATTACH_DATA chooser. captionsVisible is shared state: the menu toggles it, instance state saves
 * it, applyCaptionState and fragmentRefs push it to live pages, and getItem passes it to new
 * pages.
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
 * A class that shows the gallery of photos included with the app
 */
public class Gallery119953_Content
        extends AndromoActivity
        implements ViewPager.OnPageChangeListener {
    /**
     * One shared static instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int selectedIndex = -1;
    /**
     * Set to 2 before each request; onRequestPermissionsResult acts only on case 2.
     */
    private int permissionRequestCode;
    /**
     * Gates reading the index_position extra in onCreate.
     */
    private boolean restorePosition = true;
    /**
     * Fixed when the activity is constructed; it gates the wallpaper menu entries and every
     * wallpaper route.
     */
    private boolean canSetWallpaper = !DeviceSupport.isWallpaperUnsupported();
    private boolean canShare = true;
    private boolean canShowCaptions = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * True only between a direct WallpaperManager set and the next wallpaper-changed broadcast, or
     * until that set fails.
     */
    private boolean wallpaperSetPending = false;
    /**
     * This initial value is replaced in onCreate, and again in onRestoreInstanceState when there
     * is saved state.
     */
    private boolean captionsVisible = canShowCaptions;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates.
     */
    private ImageCache imageCache = null;


    /**
     * Creates, if necessary, asset directory in Pictures on external storage and copies the
     * asset to it
     */
    private Uri copyAssetToGallery(int assetIndex, boolean setAsWallpaper) {
        // Stays null when the asset path is empty, when no target file can be formed, or when the
        // copy throws.
        Uri wallpaperUri = null;
        String assetLocation = getPhotoAssetPath(assetIndex);

        // getPhotoAssetPath gives an empty string for an out-of-range position or a blank array
        // entry.
        if (assetLocation != "") {
            Uri assetUri = Uri.parse(assetLocation);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The suffix keeps the dot: "beach.jpg" gives ".jpg".
                String suffix = fileName.substring(fileName.lastIndexOf("."));
                String basename;
                // In wallpaper mode each copy is named wallpaper plus the suffix. Otherwise the
                // whole file name, suffix included, is the base, so "beach.jpg" is written as
                // "beach.jpg.jpg".
                if (setAsWallpaper) {
                    basename = "wallpaper";
                    if (fileName == null || "".equals(fileName)) {
                        suffix = ".jpg";
                    } else {
                        suffix = fileName.substring(fileName.lastIndexOf("."));
                    }
                } else {
                    basename = fileName;
                    if (fileName == null || "".equals(fileName)) {
                        basename = "image";
                        suffix = ".jpg";
                    }
                }

                File imageDirectory;
                // Both branches end at a "Gallery & Lagu Vespa" folder under Pictures; builds
                // older than Froyo build the path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Gallery & Lagu Vespa");
                } else {
                    imageDirectory = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" +
                            File.separator + "Gallery & Lagu Vespa");
                }

                // A failed mkdirs is not checked here; it shows up later as an IOException from
                // the copy, which makes the method return null.
                if (!imageDirectory.exists()) {
                    imageDirectory.mkdirs();
                }

                String imageDirectoryName = imageDirectory.getAbsolutePath();


                String imageFileName;
                if (imageDirectoryName != null) {
                    imageFileName = uniqueFileUri(imageDirectoryName, basename, suffix);
                } else {
                    imageFileName = null;
                }

                Uri targetUri = imageFileName != null ? Uri.parse(imageFileName) : null;
                File targetFile = null;
                if (targetUri != null) {
                    wallpaperUri = targetUri;
                    targetFile = new File(targetUri.getPath());
                }

                if (targetFile != null) {
                    try {
                        // AssetManager.openFd throws for an asset stored compressed, and that
                        // lands in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(assetLocation),
                                targetFile);

                        // The media scan runs asynchronously, so setAsWallpaper does not wait for
                        // it and inserts the MediaStore row itself when its query finds none.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                wallpaperUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any copy failure is reported as null, and setAsWallpaper then shows the
                        // failure toast.
                        wallpaperUri = null;
                    }
                }
            }
        }
        return wallpaperUri;
    }

    private static String uniqueFileUri(String sDir, String sBase, String sFileType) {
        String sFilename = sBase + sFileType;

        File file = new File(sDir, sFilename);
        int nextId = 0;
        while (file.exists()) {
            nextId++;
            sFilename = sBase + nextId + sFileType;
            file = new File(sDir, sFilename);
        }

        return "file://" + sDir + File.separator + sFilename;
    }


    /**
     * WRITE_EXTERNAL_STORAGE is needed because the copy route writes into public Pictures. When
     * the permission is already granted, the current page goes straight to setAsWallpaper.
     * Otherwise the outcome arrives in onRequestPermissionsResult.
     */
    private void requestWallpaperPermission() {
        // Must match the case label in onRequestPermissionsResult, or a granted permission never
        // reaches setAsWallpaper.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial: explain first, then ask only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String explanationString = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button just close the dialog, which ends the
                        // wallpaper flow.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery119953_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(explanationString)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows or hides the caption of the photo at the given adapter position
     *
     * @param index         The adapter position of the photo to change
     * @param captionsShown True to show captions; false otherwise
     * @param animate       True to slide the caption panel, false to change it at once
     */
    private void applyCaptionState(int index, boolean captionsShown, boolean animate) {
        // The bounds check makes onPageScrolled's position + 1 harmless on the last page.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment the adapter already holds for that position, or
            // creates one, and either way records it in fragmentRefs.
            PhotoViewerFragment theFragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (theFragment != null) {
                theFragment.setCaptionVisible(captionsShown, animate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Errors are printed and rethrown to the caller.
     * The finally block closes both streams, input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File toFile)
            throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8192];
            int readSize;

            inputStream = new BufferedInputStream(assetFD.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(toFile));

            while (true) {
                readSize = inputStream.read(buffer);

                // -1 marks end of stream; a read of 0 bytes simply writes nothing.
                if (readSize == -1) {
                    break;
                }
                outputStream.write(buffer, 0, readSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    // Closing the buffered output flushes its last partial chunk; without it, the
                    // tail of the image would be missing from the file.
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND intent, or null when sharing is off or the
     * position has no asset.
     */
    private Intent createShareIntent(int photoPosition) {
        Intent sendFrom = null;
        if (canShare) {
            if (canShare) {
                Intent appIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type is image/jpeg whatever the file's extension.
                appIntent.setType("image/jpeg");

                String assetLocation = getPhotoAssetPath(photoPosition);
                if (assetLocation != "") {
                    // The asset path is appended to the provider authority, so other apps read the
                    // asset through FileAssetProvider and no copy is made. For "a.jpg" the URI
                    // ends in /Gallery119953/gallery_723988_495624_119953/a.jpg.
                    appIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/"
                                    + assetLocation));
                    sendFrom = appIntent;
                }
            }

            Intent returnIntent = null;
            if (sendFrom != null) {
                returnIntent = Intent.createChooser(sendFrom, getString(R.string.share_using));
            }
            return returnIntent;
        }

        return null;
    }

    /**
     * Maps a pager position to an asset path: entry "a.jpg" at position 0 gives
     * "Gallery119953/gallery_723988_495624_119953/a.jpg". A negative or too-large position, or a
     * blank entry, gives "".
     */
    private String getPhotoAssetPath(int photoPosition) {
        String assetFile = "";

        String[] photoAssetLocations =
                getResources().getStringArray(R.array.Gallery119953_photo_files);
        if (photoPosition >= 0 && photoPosition < photoAssetLocations.length) {
            String fileName = photoAssetLocations[photoPosition];
            if (!"".equals(fileName)) {
                assetFile = "Gallery119953/gallery_723988_495624_119953/" + fileName;
            }
        }
        return assetFile;
    }

    /**
     * Two routes. Below Gingerbread, with ActivityFallback not enabled, the asset is streamed into
     * WallpaperManager directly. Otherwise the asset is copied to Pictures, found in or added to
     * MediaStore, and offered through an ATTACH_DATA chooser. If no app can take that chooser, a
     * fallback screen is shown or the direct route is used.
     */
    private void setAsWallpaper(int photoPosition) {
        Uri asWallpaper = null;
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !ActivityFallback.isEnabled()) {
                String assetLocation = getPhotoAssetPath(photoPosition);
                if (assetLocation != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast it triggers
                        // produces the success toast.
                        wallpaperSetPending = true;

                        InputStream assetStream = getResources().getAssets().open(assetLocation);
                        try {
                            WallpaperManager.getInstance(Gallery119953_Content.this)
                                    .setStream(assetStream);
                        } finally {
                            // Closed in finally, so the stream is released even when setStream
                            // throws.
                            assetStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared on failure so that a later, unrelated wallpaper change shows no
                        // success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(Gallery119953_Content.this, R.string
                                        .failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (canSetWallpaper) {
                    String assetLocation = getPhotoAssetPath(photoPosition);
                    if (assetLocation != "") {
                        // canSetWallpaper is true on this path, so the copy is named
                        // wallpaper.jpg, wallpaper1.jpg and so on.
                        Uri copiedFileUri = copyAssetToGallery(photoPosition, canSetWallpaper);
                        if (copiedFileUri == null) {
                            Toast.makeText(Gallery119953_Content.this, R.string.failed_to_set_wallpaper,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        File imageFile = new File(copiedFileUri.getPath());
                        Uri wallpaperUri;
                        String wallpaperFileName = imageFile.getAbsolutePath();
                        // Look up the copied file in MediaStore and add it as a new image if it
                        // is not there yet.
                        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
                        // Matches on the DATA column, which holds the absolute file path.
                        String selection =
                                MediaStore.Images.Media.DATA + "=? ";
                        String[] selectionArgs = new String[]{wallpaperFileName};
                        Cursor cursor = getContentResolver()
                                .query(imageUri, projection, selection, selectionArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // An existing row gives a content URI from its _ID; for example, id 42
                            // becomes EXTERNAL_CONTENT_URI/42.
                            int imageId =
                                    cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            wallpaperUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(imageId));
                        } else if (imageFile.exists()) {
                            // Only the path is stored; when insert returns null, wallpaperUri
                            // stays null and no chooser is started.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, wallpaperFileName);
                            wallpaperUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // Reached when the copy reported success but the file is gone.
                            wallpaperUri = null;
                        }
                        // Closed on every branch, after the ID has been read.
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (wallpaperUri != null) {
                            // ATTACH_DATA lets the user choose which app receives the image; the
                            // "mimeType" extra repeats the data type.
                            Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");

                            String wallpaperTitle = getString(R.string.set_as_chooser_title);
                            Intent chooserIntent =
                                    Intent.createChooser(wallpaperIntent, wallpaperTitle);

                            // The chooser is started in a new task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // No app accepted the chooser: show the fallback screen if one
                                // exists, otherwise set the wallpaper directly from the asset.
                                if (ActivityFallback.hasFallback()) {
                                    ActivityFallback.showFallback(this);
                                } else {
                                    try {
                                        if (assetLocation != "") {
                                            // Same pending-flag handling as the direct route
                                            // above, so the receiver toasts on success.
                                            wallpaperSetPending = true;

                                            InputStream assetStream = getResources().getAssets()
                                                    .open(assetLocation);
                                            try {
                                                WallpaperManager.getInstance(Gallery119953_Content.this)
                                                        .setStream(assetStream);
                                            } finally {
                                                assetStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException ioe) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(Gallery119953_Content.this, R.string
                                                        .failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException npe) {
                                        // Do nothing here.
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Applies the current caption state, without animation, to the page at position and to the
        // page after it. A next page past the end is ignored.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.contextMenuView = null;
        // The newly selected page takes on the current caption state without animation.
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery119953_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // The unpinned detail styles are swapped for their pinned counterparts; any other style is
        // returned unchanged.
        int resourceId = super.getDetailOverridesResId();
        if (resourceId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resourceId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resourceId == R.style.DetailOverrides_UnpinnedNoImage) {
            resourceId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resourceId;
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
        // Reachability is decided by the shared static helper with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = viewPager.getCurrentItem();
        boolean handled = true;
        if (index != -1) {
            // The group ids are the ones onCreateContextMenu adds: 1 for wallpaper and 3 for
            // share. Group 2 is accepted but does nothing.
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        // Goes through the permission check first; the wallpaper is set there or
                        // after the permission result.
                        requestWallpaperPermission();
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if (canShare) {
                        Intent sendIntent = createShareIntent(index);
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's result directly, not the handled flag.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery119953_activity_title);

        if (savedInstanceState != null) {
            // Defaults to shown when the saved bundle has no CaptionState key.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = canShowCaptions;
        }

        imageCache = ImageCache.getInstance(this);

        final IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so the success toast can fire.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // A 16 dp gap between pages, converted to pixels; on a screen with density 2.0 that is 32
        // px.
        viewPager.setPageMargin(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // The index_position extra picks the start page; a missing extra or -1 leaves the first
        // page. Passing false jumps there without a scroll animation.
        if (restorePosition) {
            int selectedIndex = -1;
            Bundle detailInfo = getIntent().getExtras();
            if (detailInfo != null) {
                selectedIndex = detailInfo.getInt("index_position", -1);
            }
            if (selectedIndex != -1) {
                viewPager.setCurrentItem(selectedIndex, false);
            }
        }

        // Loads an ad banner into contentAdLayout for the content slot.
        AdBannerLoader.load(this,
                findViewById(R.id.contentAdLayout),
                AdPlacement.Slot.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            // Group ids here must match the switch in onContextItemSelected.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Removes the menu entries whose feature flag is off.
            if (!canShowCaptions) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            // The share item is added in code with id R.id.share, which onOptionsItemSelected
            // handles. It is always shown on the toolbar with a share icon.
            MenuItem shareItem = menu.add(Menu.NONE,
                    R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.captions:
                // Only the current page animates the change. Other pages still held in
                // fragmentRefs switch without animation. Pages not held there receive
                // captionsVisible when getItem creates them.
                captionsVisible = !captionsVisible;
                int currentItem = viewPager.getCurrentItem();
                applyCaptionState(currentItem, captionsVisible, true);
                // Walks every position, but only pages still in fragmentRefs with a live reference
                // are updated; cleared or missing entries give null and are skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment theFragment;
                    WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);
                    Fragment containedFragment = (weakRef != null ? weakRef.get() : null);
                    theFragment = (PhotoViewerFragment) containedFragment;

                    if (i != currentItem) {
                        if (theFragment != null) {
                            theFragment.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                // canSetWallpaper is not checked here because onCreateOptionsMenu removes this
                // item when it is false.
                requestWallpaperPermission();
                break;
            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, as when the request is cancelled, is treated as a denial,
                // and nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read again here, before super.onRestoreInstanceState; the default is shown when the
            // key is missing.
            captionsVisible =
                    savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // The same key is read back in onCreate and onRestoreInstanceState.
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

    @Override
    protected void setContentView() {
        // The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Toasts success only while wallpaperSetPending is set, which only the direct WallpaperManager
     * routes set. Any wallpaper-changed broadcast in that window counts. Clearing the flag keeps
     * later changes silent.
     */
    private final class WallpaperChangeReceiver
            extends BroadcastReceiver {

        @Override
        public final void onReceive(Context aContext, Intent anIntent) {
            if (wallpaperSetPending) {
                Toast.makeText(aContext, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Creates and destroys pages through its FragmentStatePagerAdapter base. fragmentRefs maps
     * each position to a weak reference to the fragment last returned by instantiateItem. The
     * caption toggle in onOptionsItemSelected uses that map to reach live pages.
     */
    public final class PhotoPagerAdapter
            extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs =
                new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object anObject) {
            // Clears the reference so the caption toggle skips the destroyed page; the map entry
            // itself stays.
            super.destroyItem(container, position, anObject);

            WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-reads the resource array on each call; the page count is the length of the photo
            // file array.
            return getResources().getStringArray(R.array.Gallery119953_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment result = null;

            Resources theResources = getResources();
            if (theResources != null) {
                String[] sourceArray = theResources.getStringArray(R.array.Gallery119953_photo_files);
                String[] titleArray = theResources.getStringArray(R.array.Gallery119953_photo_titles);
                String[] captionArray =
                        theResources.getStringArray(R.array.Gallery119953_photo_captions);

                // The three arrays are indexed in parallel, so titles and captions need at least
                // as many entries as files. If resources are unavailable, null is returned.
                if (sourceArray != null && titleArray != null && captionArray != null) {
                    // Passing captionsVisible at creation makes a newly built page match the
                    // current toggle.
                    result = PhotoViewerFragment.newInstance(
                            "Gallery119953/gallery_723988_495624_119953/" +
                                    sourceArray[position],
                            titleArray[position],
                            captionArray[position],
                            captionsVisible,
                            imageCache);
                }
            }

            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Super returns the fragment already attached for this position, or one made by
            // getItem, restoring any saved state.
            Object anObject = super.instantiateItem(container, position);

            if (anObject != null) {
                PhotoViewerFragment theFragment = ((PhotoViewerFragment) anObject);
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                if (weakRef != null) {
                    // Any older reference for the position is cleared before it is replaced.
                    weakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(theFragment));
            }

            return anObject;
        }
    }
}
