package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist. A row layout holds {@code row_title}, {@code row_description} and
 * {@code row_state}; the playlist's current row shows the player state in {@code row_state}. A tap reports
 * the row's position to the item-click listener; a long press opens the row's context menu, built by the
 * context-menu listener (its selections reach the activity's onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** @return the AudioItem at the position, or null when there is none */
	public Object getItem(int position) {
		if (playlist != null && position >= 0 && position < playlist.size()) {
			return playlist.getItem(position);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		if (holder.title != null) {
			holder.title.setText(item != null ? item.title : "");
		}
		if (holder.description != null) {
			String description = item != null ? item.description : null;
			holder.description.setText(description);
			holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (holder.state != null) {
			int icon = 0;
			if (playlist != null && playlist.getCurrentIndex() == position) {
				icon = R.drawable.ic_track_current_24dp;
				if (playlist.playerState == AudioService.State.Playing) {
					icon = R.drawable.ic_play_arrow_black_24dp;
				} else if (playlist.playerState == AudioService.State.Paused) {
					icon = R.drawable.ic_pause_black_24dp;
				} else if (playlist.playerState == AudioService.State.Preparing) {
					icon = R.drawable.ic_track_preparing_24dp;
				}
			}
			if (icon != 0) {
				holder.state.setImageResource(icon);
				holder.state.setVisibility(View.VISIBLE);
			} else {
				holder.state.setImageDrawable(null);
				holder.state.setVisibility(View.INVISIBLE);
			}
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
