/*
 * Adapts a Playlist to a RecyclerView. The item count and each row's text come from the playlist
 * the adapter holds. setPlaylist can swap that playlist, and it may be null, which gives an empty
 * list. Each RowHolder registers itself as both the tap handler and the context-menu handler of
 * its row view. It passes the row's adapter position to the listeners given to the constructor.
 */
package com.solleno.mggtp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one per track, in the screen's own row layout: the track's
 * title and description, the current track's row activated. A tap calls the click listener; a
 * long press opens the row's context menu, which the context-menu listener fills and the screen's
 * onContextItemSelected receives.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Any row may differ after the swap, so the whole list is redrawn; without this the
		// RecyclerView would keep showing the old rows.
		notifyDataSetChanged();
	}

	/**
	 * The track of the row, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		// isValidIndex checks the bounds first, so a stale position gives null instead of asking
		// the playlist for an item that is out of range.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Rows are bound only while getItemCount is positive, which needs a non-null playlist. The
		// flag is set on every bind, true or false, because reused holders would otherwise keep
		// the mark of an earlier row.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The listener gets whatever getAdapterPosition returns, including
			// RecyclerView.NO_POSITION (-1) while the row is being removed or a layout is pending.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
