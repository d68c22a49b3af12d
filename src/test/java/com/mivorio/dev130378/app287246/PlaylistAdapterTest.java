/*
 * Binds a two-track playlist into a real RecyclerView with PlaylistAdapter and checks what each
 * row shows and what tap and long-press report. The test class is itself the click and
 * context-menu listener, so the positions it is handed land in its two fields.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * -1 means the matching callback has not been called.
	 */
	private int clicked = -1, menuFor = -1;

	@Override
	public void onTrackClick(int position) {
		clicked = position;
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		menuFor = position;
	}

	private static String text(View row, int id) {
		TextView v = (TextView) row.findViewById(id);
		// A hidden view yields null, so asserts tell an empty but visible field from a hidden one.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void bindsRowsMarksTheCurrentTrackAndHandsTapAndLongPressOn() {
		// Row 0 is an asset with an empty description, row 1 a live stream described "Live"; the
		// test expects the empty description to be hidden.
		Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(new String[] { "a.mp3", "http://127.0.0.1/b" },
				new String[] { "One", "Two" }, new String[] { "", "Live" }, new String[] { "asset_file", "live_stream" }).build();
		// Only the current item, index 1 here, is expected to show a state label.
		playlist.setCurrentIndex(1);
		playlist.state = AudioService.PlaybackState.Playing;
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		activity.setContentView(list);
		list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_radio39880));
		// Measuring and laying out at 480 by 800 makes the RecyclerView create child rows; without
		// it getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("One", text(first, R.id.row_title));
		assertEquals(null, text(first, R.id.row_description));
		assertEquals(null, text(first, R.id.row_state));
		assertEquals("Live", text(second, R.id.row_description));
		assertEquals("Playing", text(second, R.id.row_state));

		second.performClick();
		assertEquals(1, clicked);
		first.performLongClick();
		assertEquals(0, menuFor);
	}
}
