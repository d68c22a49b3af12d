/*
 * Runs the Radio39879Test tests against Radio92003 with its own expected share text, and replaces
 * the refresh test: refreshing must reload the expandable playlist entry in row 3.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The jobs of Radio92003 (the tests of Radio39879Test) and the refresh of its expandable playlist. */
public class Radio92003Test extends Radio39879Test {

	public Radio92003Test() {
		super(Radio92003.class);
	}

	@Override
	String shareDetails() {
		return "Artist, Album, 1999";
	}

	@Override
	@Test
	public void offersRefreshOnlyForExpandablePlaylists() throws Exception {
		open();
		assertEquals("Stand-in Live", radio.playlist.getItem(3).title);
		// Overwriting the title first proves the restored title comes from a reload, not from the
		// untouched row.
		radio.playlist.getItem(3).title = "old";
		shadowOf(radio).clickMenuItem(R.id.refresh);
		tester.runServices();
		assertEquals("Stand-in Live", radio.playlist.getItem(3).title);
		assertEquals(PlaylistStatus.SAVED, radio.readStatus());
	}
}
