/*
 * Adapts a Playlist to a RecyclerView. The adapter keeps the playlist reference, reports its size,
 * and binds each recycled TrackHolder from the item at its position, inflating rows from the
 * layout id passed in. Taps and long presses go through the holder, which looks up its current
 * adapter position and forwards it to the matching listener. Swapping the playlist with
 * setPlaylist rebinds every row.
 */
package com.evronor.thuglife;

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
 * The track list of a radio screen: a row per track of the playlist with its title and
 * description, the playlist's current track marked. A tap reports the row's position to the
 * ItemClickListener; a long press opens a context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final, because setPlaylist replaces it; a null playlist counts as an empty list, so
	 * getItemCount returns 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** The track at the position, or null outside the playlist. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// There is no diffing, so every visible row is rebound against the new playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		// There is no null check here: RecyclerView binds only positions below getItemCount, and
		// that is 0 while the playlist is null.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item != null ? item.title : "");
		// The typeface is set both ways on every bind, because holders are recycled; otherwise a
		// reused row would stay bold from an earlier current track.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description hides the view with GONE, so the row collapses to the title
		// alone.
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		// The activated state is reset on each bind for the same recycling reason as the typeface.
		holder.itemView.setActivated(current);
	}

	/**
	 * Not static, so the holder can reach the adapter's two listeners.
	 */
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time rather than captured at bind time, so it stays
			// correct after items move. It is NO_POSITION while a change is pending or after the
			// row was removed, and the tap is then dropped.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The same position check applies here; with no listener set, nothing is added to the
			// menu.
			if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		}
	}
}
