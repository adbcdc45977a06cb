package com.quavebex.gusazmi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

// SKELETON: to be written (issue 3)
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener { void onItemClicked(int index); }
    public interface ContextMenuListener { void onCreateContextMenu(ContextMenu menu, int index); }

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) { throw new UnsupportedOperationException(); }
    void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException(); }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { throw new UnsupportedOperationException(); }
    @Override public int getItemCount() { throw new UnsupportedOperationException(); }
}
