package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the audio screens' controls and track-info dialog rest on. */
public class AudioRulesTest {

	@Test
	public void timesReadAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("3:07", TimeFormat.format(187000));
		assertEquals("59:59", TimeFormat.format(3599000));
		assertEquals("1:00:05", TimeFormat.format(3605000));
	}

	@Test
	public void statusPageGivesTheStreamsFigures() {
		LoadResult r = LoadResult.parseStatusPage(
				"<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
		assertEquals(12, r.currentListeners);
		assertEquals(1, r.status);
		assertEquals(40, r.peakListeners);
		assertEquals(100, r.maxListeners);
		assertEquals(9, r.uniqueListeners);
		assertEquals(128, r.bitrate);
		assertEquals("Artist - Song, Part 2", r.getSongTitle());

		assertEquals("", LoadResult.parseStatusPage("0,0,0,32,0,64").getSongTitle());
		assertNull(LoadResult.parseStatusPage("<html><body>Not found</body></html>"));
		assertNull(LoadResult.parseStatusPage("a,b,c,d,e,f,g"));
	}
}
