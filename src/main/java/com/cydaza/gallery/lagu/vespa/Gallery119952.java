/*
 * Shows a grid of photo thumbnails packaged as app assets, and lets the user open a photo, set it
 * as wallpaper or share it. onCreate sizes square thumbnails to the screen and attaches
 * GalleryAdapter, whose ThumbnailHolder opens the detail Activity on a click. A long press builds
 * a context menu that encodes the action as the group id and the adapter position as the item id;
 * onContextItemSelected decodes both. Setting a wallpaper goes through a storage permission check,
 * then setAsWallpaper, which either copies the asset to public Pictures for an ACTION_ATTACH_DATA
 * chooser or streams it to WallpaperManager. wallpaperPending links that direct path to
 * WallpaperReceiver, which shows the success toast.
 */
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
 * The photo index Activity for
 * "gallery_723988_495624"
 */
public class Gallery119952 extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance of this Activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    GalleryAdapter adapter;
    /**
     * -1 marks the label as not yet looked up; onCreate resolves it from AppLabel only while it
     * still holds -1.
     */
    int appLabelId = -1;
    /**
     * Set to 2 before any permission request, so onRequestPermissionsResult can match the reply in
     * its case 2.
     */
    int permissionRequestCode;
    /**
     * The same instance must be given to registerReceiver in onCreate and to unregisterReceiver in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private int lastIndex = -1;
    /**
     * False on devices that DeviceSupport reports as unsupported; it hides the wallpaper menu
     * entry and makes setAsWallpaper return at once.
     */
    private boolean wallpaperEnabled =
            ! DeviceSupport.isWallpaperUnsupported();
    private boolean shareEnabled =
            true;
    /**
     * Set true just before a direct WallpaperManager.setStream call. It is cleared by
     * WallpaperReceiver after the success toast, or by the IOException handler, so unrelated
     * wallpaper changes show no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Holds the tapped item's position while the permission request is in flight, because the
     * grant arrives later in a separate callback.
     */
    private int selectedPhotoId;
    /**
     * Computed in onCreate and read by every ThumbnailHolder constructor, so it must be set before
     * the adapter creates any holder.
     */
    private int thumbnailSize = 0;
    private int spanCount = 0;
    /**
     * 1 selects a GridLayoutManager with spacing decoration; 0 or any other value gives a
     * single-column LinearLayoutManager.
     */
    private int layoutType =
                    1;

    private Uri saveImageToGallery(final int index, final boolean isWallpaper) {
        final String assetPath = getPhotoAssetPath(index);
        Uri source = null;
        if (assetPath != "") {
            source = Uri.parse(assetPath);
        } else {
            return null;
        }
        if (source == null) {
            return null;
        }
        final String sourceFileName = source.getLastPathSegment();
        String fileExt = sourceFileName.substring(sourceFileName.lastIndexOf("."));
        String fileName;
        // A wallpaper copy is named "wallpaper" plus the source extension, e.g. "wallpaper.jpg";
        // uniqueFilePath numbers it when earlier copies exist.
        if (isWallpaper) {
            /*
             * Files selected as wallpaper are always saved as 'wallpaper'
             * so we retain only their extension
             */
            if (sourceFileName != null && ! "".equals(sourceFileName)) {
                fileName = "wallpaper";
                fileExt = sourceFileName.substring(sourceFileName.lastIndexOf("."));
            } else {
                fileName = "wallpaper";
                fileExt = ".jpg";
            }
        } else {
            /*
             * Files not selected as wallpaper are saved with their original name
             */
            if (sourceFileName == null || "".equals(sourceFileName)) {
                fileName = "image";
                fileExt = ".jpg";
            } else {
                fileName = sourceFileName;
            }
        }
        /*
         * Creates the target full path where the image will be stored
         */
        File targetPathDir;
        // Both branches resolve to a "Gallery & Lagu Vespa" folder inside the external Pictures
        // directory; the public-directory API needs API 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            targetPathDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Gallery & Lagu Vespa");
        } else {
            targetPathDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Gallery & Lagu Vespa");
        }
        if (! targetPathDir.exists()) {
            // The mkdirs result is not checked; if the folder cannot be made, the FileOutputStream
            // in copyAssetToFile throws, and this method returns null.
            targetPathDir.mkdirs();
        }
        String targetPath = targetPathDir.getAbsolutePath();
        if (targetPath != null) {
            targetPath = uniqueFilePath(targetPath, fileName, fileExt);
        }
        Uri target = null;
        File targetFile = null;
        if (targetPath != null) {
            target = Uri.parse(targetPath);
            if (target != null) {
                targetFile = new File(target.getPath());
            }
        }
        /*
         * Copy the source to the target
         */
        if (targetFile != null) {
            // The copy must finish before the scan broadcast, so the scanner finds a complete
            // file; a failed copy skips the broadcast.
            try {
                // AssetManager.openFd only works for assets stored uncompressed in the package.
                // Any IOException here is caught, and null is returned without the scan broadcast.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), targetFile);
                /*
                 * In order to make sure that the file appears immediately in gallery apps
                 * we also send a notification to Media Scanner Service
                 */
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, target));
            } catch (final IOException e) {
                e.printStackTrace();
                // A null result tells setAsWallpaper to show the failure toast and stop.
                target = null;
            }
        }
        return target;
    }

    /**
     * Reads the photo_files array on every call; index must be a valid array position, and a blank
     * entry yields "" so callers can skip that photo.
     */
    private String getPhotoAssetPath(final int index) {
        final int photoFilesArrayId = R.array.Gallery119952_photo_files;
        final String[] photoFiles = getResources().getStringArray(photoFilesArrayId);
        String result = "";
        if (!"".equals(photoFiles[index])) {
            // Puts the gallery's asset folder in front of the entry, e.g. "x.jpg" becomes
            // "Gallery119952/gallery_723988_495624_119952/x.jpg".
            result = "Gallery119952/gallery_723988_495624_119952/" + photoFiles[index];
        }
        return result;
    }

    /**
     * Utility method to generate a valid, unique path for a new file.
     * If a file already exists at the proposed fullPath then a variant is returned
     * by appending an incrementing number to the end of the file name but before
     * the file's extension. The returned value will then be a valid String
     * usable for file creation.
     */
    private static String uniqueFilePath(final String pathDir, final String fileName, final String fileExt) {
        // Tries the plain name first and then appends 1, 2, ... before the extension. Example:
        // with "wallpaper.jpg" and "wallpaper1.jpg" present, the loop stops at "wallpaper2.jpg";
        // there is no upper bound.
        String ret = fileName + fileExt;
        File file = new File(pathDir, ret);
        for (int i = 1; file.exists(); i ++) {
            ret = fileName + i + fileExt;
            file = new File(pathDir, ret);
        }
        return "file://" + pathDir + File.separator + ret;
    }

    /**
     * Utility method to copy an asset taken from an asset file descriptor to a File object
     */
    private static void copyAssetToFile(final AssetFileDescriptor sourceFd, final File targetFile) throws IOException {
        // Copies in 8 KB chunks. Any IOException is printed and rethrown to the caller, and the
        // finally block still attempts to close both streams.
        InputStream sourceIs = null;
        OutputStream targetOs = null;
        try {
            final byte[] buffer = new byte[8192];
            int bytesRead;
            sourceIs = new BufferedInputStream(sourceFd.createInputStream());
            targetOs = new BufferedOutputStream(new FileOutputStream(targetFile));
            // read returns -1 only at end of stream; each pass writes just the bytesRead bytes
            // actually filled, so a short final chunk is not padded.
            while ((bytesRead = sourceIs.read(buffer)) != -1) {
                targetOs.write(buffer, 0, bytesRead);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the BufferedOutputStream flushes its last buffered bytes, so an error here
            // means the copy may be incomplete and is rethrown too.
            try {
                if (sourceIs != null) {
                    sourceIs.close();
                }
                if (targetOs != null) {
                    targetOs.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the image specified by position as wallpaper.
     * <br/>
     * <br/>The image is offered to the apps that accept it through a chooser, or set
     * directly using Android's WallpaperManager class.
     */
    private void setAsWallpaper(final int position) {
        // Sets the photo at position as wallpaper. On API 9+, or when ActivityFallback is enabled,
        // it saves a copy, finds or creates its MediaStore row and offers it to a chooser;
        // otherwise it streams the asset straight into WallpaperManager.
        if (! wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            || ActivityFallback.isEnabled()) {
            if (wallpaperEnabled) {
                final String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    // wallpaperEnabled is always true at this point, so the copy is always saved
                    // under the "wallpaper" name.
                    final Uri target = saveImageToGallery(position, wallpaperEnabled);
                    if (target == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final String targetPath;
                    Uri source = null;
                    File targetFile = new File(target.getPath());
                    targetPath = targetFile.getAbsolutePath();
                    final ContentResolver cr = getContentResolver();
                    // Looks up the MediaStore row whose DATA column equals the copy's absolute
                    // path; the scan started by saveImageToGallery may not have finished yet,
                    // hence the insert in the else branch.
                    final Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                    MediaStore.Images.ImageColumns._ID
                            }, MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{targetPath}, null);
                    if (cur != null && cur.moveToFirst()) {
                        // Builds a content URI by appending the row id to the external images URI,
                        // which chooser targets can open through the ContentResolver.
                        final int imageId = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                        source = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else {
                        if (targetFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, targetPath);
                            // Inserts a minimal row holding only the file path; if insert returns
                            // null, source stays null and no chooser is shown.
                            source = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // Closed after both branches so the cursor is released whether or not a row
                    // was found.
                    if (cur != null) {
                        cur.close();
                    }
                    if (source != null) {
                        final Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
                        i.setDataAndType(source, "image/*"); //$NON-NLS-1$
                        i.putExtra("mimeType", "image/*"); //$NON-NLS-1$ //$NON-NLS-2$
                        final Intent chooser = Intent.createChooser(i, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (final ActivityNotFoundException e) {
                            // Reached only when no activity can take the chooser intent; a
                            // registered fallback is shown instead, otherwise the wallpaper is set
                            // directly.
                            if (ActivityFallback.hasFallback()) {
                                ActivityFallback.showFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            // Set before setStream so the ACTION_WALLPAPER_CHANGED
                                            // broadcast caused by this call finds it true and
                                            // shows the success toast.
                                            wallpaperPending = true;
                                            final InputStream is = getResources().getAssets().open(assetPath);
                                            try {
                                                // The asset stream is closed in the finally block
                                                // even when setStream throws.
                                                WallpaperManager.getInstance(this).setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (final IOException e1) {
                                            // Cleared on failure so a later wallpaper change made
                                            // elsewhere is not reported as this one succeeding.
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (final NullPointerException e1) {}
                            }
                        }
                    }
                }
            }
        } else {
            // Below API 9 with no fallback enabled, there is no gallery copy or MediaStore lookup;
            // the asset goes straight to WallpaperManager.
            final String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                try {
                    wallpaperPending = true;
                    final InputStream is = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (final IOException e1) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery119952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index"; //$NON-NLS-1$
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this Activity and the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent Activity class names come from a string array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the menu built in onCreateContextMenu: the group id picks the action (1 wallpaper, 2
     * nothing, 3 share) and the item id is the adapter position. An item id equal to NO_POSITION
     * (-1) is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = true;
        if (itemId != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                //Set as wallpaper
                case 1:
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        selectedPhotoId = itemId;
                        // Without the storage permission the copy cannot be written, so the
                        // wallpaper action waits for a grant; with it granted, the wallpaper is
                        // set at once.
                        if (ContextCompat.checkSelfPermission(Gallery119952.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery119952.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String message = getString(R.string.file_save_permission_request);
                                // Only the positive button requests the permission; cancel just
                                // dismisses the dialog, and the wallpaper is not set.
                                final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                ActivityCompat.requestPermissions(Gallery119952.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            }
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).create().show();
                            } else {
                                // The answer arrives in onRequestPermissionsResult under
                                // permissionRequestCode (2).
                                ActivityCompat.requestPermissions(Gallery119952.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        } else {
                            setAsWallpaper(selectedPhotoId);
                        }
                    }
                    break;
                //Copy to external storage
                case 2:break;
                //Share
                case 3:
                    if (shareEnabled) {
                        Intent i = null;
                        if (shareEnabled) {
                            // Shares through a content URI made of the app's FileAssetProvider
                            // authority plus the asset path, so the receiving app reads the
                            // packaged asset without a file copy. The type is always image/jpeg,
                            // whatever the file's extension.
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("image/jpeg"); //$NON-NLS-1$
                            String assetPath = getPhotoAssetPath(itemId);
                            if (assetPath != "") {
                                i.putExtra(android.content.Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/" + assetPath));
                                i = Intent.createChooser(i, getString(R.string.share_using));
                            } else {
                                // A blank photo entry leaves nothing to share, so no chooser is
                                // started.
                                i = null;
                            }
                        }
                        if (i != null) {
                            startActivity(i);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Case 2 matches the code set in onContextItemSelected. grantResults can be empty when the
        // request is interrupted, hence the length check. A denial does nothing, and a grant uses
        // the stored selectedPhotoId.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPhotoId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter wallpaperReceiverFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this Activity.
        registerReceiver(wallpaperReceiver, wallpaperReceiverFilter);

        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        setToolbarTitle(R.string.Gallery119952_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // The thumbnail starts as a third of the shorter screen side, and the column count is
            // then rounded up. Example: width 1000 and height 630 give min(333, 210) = 210; 1000 /
            // 210 = 4, but 4 < 4.76, so spanCount is 5 and thumbnailSize becomes 1000 / 5 = 200.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbnailSize;

            // Check if a final partial column must be added
            if (spanCount < (double) display.getWidth() / thumbnailSize) {
                spanCount ++;
            }

            // Optimize thumbnail size so that there are no empty spaces to the right
            thumbnailSize = display.getWidth() / spanCount;

            // The RecyclerView's own size does not depend on its contents, so adapter changes need
            // no full relayout.
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0 :
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1 :
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default :
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            adapter = new GalleryAdapter(this);
            if (layoutType == 1) {
                // The spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }
        final LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        // The ad banner is loaded even when the recycler view is missing from the layout.
        AdBannerLoader.load(this, contentLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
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
     * A broadcast receiver that listens for the event generated
     * when the system's wallpaper is changed
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The toast appears only for changes started by the direct setStream paths, which set
            // wallpaperPending; changes made through the chooser or by other apps produce none.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * A {@link android.support.v7.widget.RecyclerView.Adapter} implementation for the photo index
     */
    public final class GalleryAdapter extends RecyclerView.Adapter {
        /*
         * A cache for all image-related operations
         */
        private ImageCache imageLoader = null;
        /**
         * The context of the Activity to which this
         * {@link android.support.v7.widget.RecyclerView.Adapter} belongs to
         */
        private Context context;
        private final LayoutInflater inflater;
        int photoIndexArrayId = R.array.Gallery119952_photo_index_files;
        Resources resources = getResources();
        /**
         * Read once when the adapter is built; its length is the item count. Each position is also
         * used as an index into photo_files by getPhotoAssetPath, so both arrays are indexed the
         * same way.
         */
        String[] photoIndexFiles = resources.getStringArray(photoIndexArrayId);

        /**
         * Initializes a new instance of the {@link Gallery119952.GalleryAdapter}
         * class with the given <em>context</em>
         * @param context - The context of the Activity to which this
         * {@link android.support.v7.widget.RecyclerView.Adapter} belongs to
         */
        public GalleryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
        }

        @Override
        public final int getItemCount() {
            return photoIndexFiles.length;
        }

        /* @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int) */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final ThumbnailHolder thumbnailHolder = (ThumbnailHolder) viewHolder;
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                // Thumbnails load from the same asset folder as full photos, but with file names
                // from the index array.
                final String imagePath = "Gallery119952/gallery_723988_495624_119952/" + photoIndexFiles[position];
                final ImageLoadTask loadThumbnail = new ImageLoadTask(thumbnailHolder.thumbnail, imagePath);
                // The tag holds the requested path while the image is still pending, and it is
                // reset to null when the cache returns a drawable right away.
                thumbnailHolder.thumbnail.setTag(imagePath);

                // The cache gets both the path and a load task tied to this view; a non-null
                // result is shown immediately.
                final BitmapDrawable thumbDrawable = imageLoader.get(imagePath, loadThumbnail);
                if (thumbDrawable != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(thumbDrawable);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        /* @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int) */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view
            View thumbnailView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.index_grid_entry, viewGroup, false);

            return new ThumbnailHolder(thumbnailView);
        }

        /**
         * A {@link android.support.v7.widget.RecyclerView.ViewHolder} implementation
         * for a thumbnail of the photo index.
         */
        public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            /**
             * Initializes a new instance of the {@link Gallery119952.GalleryAdapter.ThumbnailHolder}
             * class, sizing its thumbnail to the computed thumbnail size.
             * @param itemView - The view which contains item details
             */
            public ThumbnailHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                // The long-press menu is attached only when it would contain at least one entry.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is a square of the size computed in onCreate, so the columns
                    // fill the screen width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                            thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                int position = getAdapterPosition();
                try {
                    // The detail Activity is looked up by name at run time; if the class is
                    // missing, the click does nothing. The extra "index_position" tells it which
                    // photo to show, and CLEAR_TOP brings back an existing instance instead of
                    // stacking a new one.
                    Class<?> targetClass = Class.forName("com.cydaza.gallery.lagu.vespa.Gallery119952_Content");
                    final Intent intent = new Intent(Gallery119952.this, targetClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    Navigator.start(Gallery119952.this, intent);
                } catch (final ClassNotFoundException e) {
                    //Do nothing
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id and the action the group id, which is how
                // onContextItemSelected knows which photo and which action were chosen.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
