/*
 * The screen builds the adapter with a playlist and a row layout, and setPlaylist swaps the list
 * later. getView fills each row from getItem, reusing a recycled row when one is passed in.
 */
package com.evronor.thuglife;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The older screens' track list: one row per playlist item, with its title and description; the
 * playlist's current track carries the indicator.
 */
class TrackListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	/**
	 * May be null, which makes the list empty.
	 */
	private Playlist playlist;

	TrackListAdapter(Activity activity, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(activity);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so the same id can name another track after a playlist change.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(rowLayout, parent, false);
		}
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item != null ? item.title : "");
		TextView description = (TextView) row.findViewById(R.id.row_description);
		description.setText(item != null ? item.description : "");
		// GONE rather than INVISIBLE, so a track without a description takes no room for it.
		description.setVisibility(item != null && item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the indicator's space, so rows line up whether or not they are current.
		row.findViewById(R.id.row_indicator).setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
