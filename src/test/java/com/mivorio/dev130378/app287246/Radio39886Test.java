/*
 * Reruns the inherited Radio39879Test cases against Radio39886 by passing its class to the parent
 * constructor. It supplies this screen's expected share details and last text, which is the item's
 * uri, replaces the refresh check, and adds a dialog-heading test.
 */
package com.mivorio.dev130378.app287246;

import static com.mivorio.dev130378.app287246.RadioScreenTester.dialogText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of Radio39886 (the tests of Radio39879Test); its dialog shows genre, comment and link. */
public class Radio39886Test extends Radio39879Test {

	public Radio39886Test() {
		super(Radio39886.class);
	}

	@Override
	String shareDetails() {
		return "Artist, Album, 1999";
	}

	@Override
	String lastText(AudioItem item) {
		return item.uri;
	}

	/**
	 * Overridden because this screen does refresh: the title changed to "old" at row 3 is replaced
	 * by the freshly loaded one once the services run.
	 */
	@Override
	@Test
	public void offersRefreshOnlyForExpandablePlaylists() throws Exception {
		open();
		radio.playlist.getItem(3).title = "old";
		shadowOf(radio).clickMenuItem(R.id.refresh);
		tester.runServices();
		assertEquals("Stand-in Live", radio.playlist.getItem(3).title);
	}

	@Test
	public void namesTheLinkAndGenreInTheDialog() throws Exception {
		open();
		trackInfo(0);
		assertEquals("Link", dialogText(R.id.description_heading));
		assertEquals("Genre", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_heading)).getText().toString());
		// infoLink holds row 0's uri, the value shown under the Link heading.
		assertEquals("silence.wav", ((Radio39886) radio).infoLink);
	}
}
