package com.xwray.groupie;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Stand-in for the groupie library: the view holder of an Item's view. */
public class GroupieViewHolder extends RecyclerView.ViewHolder {
    public GroupieViewHolder(View rootView) {
        super(rootView);
    }

    public View getRoot() {
        return itemView;
    }
}
