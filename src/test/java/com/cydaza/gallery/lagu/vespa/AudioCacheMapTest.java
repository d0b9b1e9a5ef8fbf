package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.cydaza.gallery.lagu.vespa.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void unknownUrisGetAnEntryAndStatusChangesReachTheListener() {
		AudioCacheMap map = new AudioCacheMap();
		final List<String> heard = new ArrayList<String>();
		map.setListener((file, status) -> heard.add(file + " " + status));

		assertEquals(Status.NONE, map.getStatus("a"));
		assertFalse(map.contains("a"));
		map.setStatus("a", Status.QUEUED);
		map.setPath("b", "/cache/b.mp3");
		map.setStatus("a", Status.QUEUED);
		map.setStatus("a", 1234, Status.DOWNLOADING);

		assertTrue(map.contains("a"));
		assertEquals("/cache/b.mp3", map.getPath("b"));
		assertEquals(Status.NONE, map.getStatus("b"));
		assertEquals("[a QUEUED, a DOWNLOADING]", heard.toString());
	}

	@Test
	public void travelsThroughAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("http://x/1.mp3", "/cache/1.mp3");
		map.setCached("http://x/1.mp3", true);
		map.setProgress("http://x/1.mp3", 9000);
		map.setStatus("http://x/2.mp3", Status.ERROR);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
		parcel.recycle();

		assertTrue(copy.isCached("http://x/1.mp3"));
		assertEquals("/cache/1.mp3", copy.getPath("http://x/1.mp3"));
		assertEquals(9000, copy.getItem("http://x/1.mp3").progress);
		assertEquals(Status.ERROR, copy.getStatus("http://x/2.mp3"));
		assertFalse(copy.isCached("http://x/2.mp3"));
	}
}
