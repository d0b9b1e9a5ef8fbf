/*
 * Uses the app's ContentResolver to reach the provider under the BASE authority, where the path
 * after the authority is an asset path. A typed open must return the same bytes as AssetManager
 * gives for that path, and opening a missing asset must throw FileNotFoundException naming the
 * full URI. A query on a missing asset still returns one row, but without a size column.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The provider that other apps read shared photos from, used through the app's content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

	private static final String BASE = "content://com.cydaza.gallery.lagu.vespa.provider.FileAssetProvider/";

	@Test
	public void typedOpenGivesTheAssetAndAMissingAssetIsNamedInTheError() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String path = "Gallery119953/gallery_723988_495624_119953/thumb_3.jpg";
		try (AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(Uri.parse(BASE + path), "image/*", null);
				InputStream in = fd.createInputStream();
				InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
		}

		Uri missing = Uri.parse(BASE + "Gallery119953/none.jpg");
		try {
			resolver.openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("Unable to open file: " + missing, e.getMessage());
		}
	}

	@Test
	public void queryOfAnAssetOfUnknownLengthLeavesOutTheSize() {
		Uri missing = Uri.parse(BASE + "Gallery119949/none.jpg");
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(missing, null, null, null, null)) {
			// The column list has no SIZE column, because the length of a missing asset is
			// unknown.
			assertEquals(Arrays.asList(OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.MediaColumns.DATA), Arrays.asList(row.getColumnNames()));
			assertTrue(row.moveToFirst());
			assertEquals("none.jpg", row.getString(0));
			// The type is given even though the asset does not exist, so it is derived from the
			// file name.
			assertEquals("image/jpeg", row.getString(1));
			assertEquals("none.jpg", row.getString(2));
		}
	}
}
