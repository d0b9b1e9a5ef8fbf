/*
 * Builds HomeActivity through its full lifecycle and checks that its list adapter holds exactly
 * the six screen labels in order. It then taps one row and checks which activity class the started
 * intent names.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheSixScreensAndStartsTheTappedOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		String[] expected = {"Vespa Gallery 1", "Vespa Gallery 2", "Vespa Gallery 3", "Vespa Gallery 4",
				"Lagu Vespa 1", "Lagu Vespa 2"};
		// Comparing the count first makes an extra row fail here, since the loop below only visits
		// the six expected positions.
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getAdapter().getItem(i));
		}

		// Positions are zero-based, so this taps the fifth label, "Lagu Vespa 1".
		shadowOf(list).performItemClick(4);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("com.cydaza.gallery.lagu.vespa.Audio243387", started.getComponent().getClassName());
	}
}
