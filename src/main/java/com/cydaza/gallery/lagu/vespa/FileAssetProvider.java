/*
 * Serves files bundled in the app's assets through a content provider, taking the URI path without
 * its leading slash as the asset name. The two open methods hand back a descriptor from the shared
 * asset manager. The query method reports name, MIME type and, when known, size in a one-row
 * cursor. Every file is typed as JPEG, and insert, update and delete change nothing.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate and read by both open methods and query, so it must exist before any of them
     * runs.
     */
    private AssetManager assetManager;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Reported for every URI, whatever the asset actually holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();

        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri url, String mode) throws FileNotFoundException {
        // Dropping the first character turns a path such as "/photos/a.jpg" into the asset name
        // "photos/a.jpg".
        String path = url.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(url));
        }

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            // Any IOException from openFd reaches the caller as FileNotFoundException with a
            // localized message.
            throw new FileNotFoundException(buildErrorMessage(url));
        }

    }

    @Override
    public ParcelFileDescriptor openFile(Uri url, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri url, String mimeType, Bundle opts) throws FileNotFoundException {
        // Resolves the same asset as openAssetFile and ignores the requested MIME type and
        // options.
        String path = url.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(url));
        }

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(url));
        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The length stays 0 if the asset cannot be opened, because the IOException below is
        // swallowed so query still returns a row.
        long sourceLength = 0;
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                AssetFileDescriptor fileDescriptor = assetManager.openFd(path);
                if (fileDescriptor != null) {
                    sourceLength = fileDescriptor.getLength();
                    // Only the length is needed here, so the descriptor is closed at once.
                    fileDescriptor.close();
                }
            } catch (IOException e) {
            }
        }

        // The size column is only reported when the asset's length is known
        String[] cols =
                sourceLength == 0 ?
                        new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} :
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        MatrixCursor cursor = new MatrixCursor(cols);
        // Values follow the column order above, so for "/photos/a.jpg" at 2048 bytes the row is
        // a.jpg, 2048, image/jpeg, a.jpg. DATA gets the last path segment, not a file path.
        if (sourceLength == 0)
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        else
            cursor.addRow(new Object[]{uri.getLastPathSegment(), sourceLength, "image/jpeg", uri.getLastPathSegment()});

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Formats the unable_to_open_file string resource with the URI, for both open methods.
     */
    private static String buildErrorMessage(Uri url) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, url);
    }

}
