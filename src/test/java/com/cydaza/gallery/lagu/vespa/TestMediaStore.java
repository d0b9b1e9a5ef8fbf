/*
 * Acts as the media store provider, installed under MediaStore.AUTHORITY. insert appends a copy of
 * the values and returns the list size as the id, so ids start at 1 and map to index id-1 in
 * update and getType. query ignores the selection text and matches only its first argument against
 * each row's DATA value.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store as an app that targets API 28 sees it: it keeps the rows inserted, naming a file by its
 * path, and finds a row by that path (Robolectric's own media provider refuses "_data", as for newer targets).
 */
public class TestMediaStore extends ContentProvider {

	final List<ContentValues> rows = new ArrayList<ContentValues>();

	static TestMediaStore install() {
		return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	ContentValues last() {
		return rows.get(rows.size() - 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A copy is stored, so later changes to the caller's values do not alter the row.
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
		for (int i = 0; i < rows.size(); i++) {
			// The cursor has only the _ID column. For example, args {"/a.mp3"} matching the second
			// row yields id 2.
			if (args != null && args.length > 0 && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
				cursor.addRow(new Object[] {i + 1});
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Merges the new values into the existing row. An id that was never inserted throws, and
		// the count is always 1.
		rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Removes nothing and always reports zero rows.
		return 0;
	}
}
