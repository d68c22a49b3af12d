/*
 * Shows each track of a Playlist as one row inflated from a layout the caller passes in. Only the
 * row at the playlist's current index gets a bold title and the player state's name, and rows
 * without a description hide that view. The adapter keeps no copy of the tracks: setPlaylist
 * redraws every row, and changes made inside the Playlist object appear only after a notify call.
 */
package com.mivorio.dev130378.app287246;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tracks of a playlist, one row each in the screen's row layout. The current track shows the
 * player state; taps and long-press menus are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder is never reached without one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Relies on RecyclerView only binding positions below getItemCount(), because getItem
		// returns null for any other index.
		AudioItem item = playlist.getItem(position);
		boolean current = position == playlist.getCurrentIndex();
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// Shows the enum constant's name, such as Stopped.
		holder.state.setText(current ? playlist.state.name() : null);
		holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		/**
		 * Each row layout must contain views with the ids row_title, row_description and
		 * row_state.
		 */
		final TextView title, description, state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time, so it follows inserts and moves. During a pending
			// layout change it can be RecyclerView.NO_POSITION (-1), which is passed on as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			menuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
