package com.xwray.groupie;

import android.view.View;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the groupie library: one row of the list, bound from its own layout. */
public abstract class Item<VH extends GroupieViewHolder> implements Group {
    private static final AtomicLong ID_COUNTER = new AtomicLong(0);

    private final long id = ID_COUNTER.decrementAndGet();

    public abstract int getLayout();

    public abstract void bind(VH viewHolder, int position);

    @SuppressWarnings("unchecked")
    public VH createViewHolder(View itemView) {
        return (VH) new GroupieViewHolder(itemView);
    }

    /** Unique for each item, so the list can keep stable ids. */
    public long getId() {
        return id;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("Item has one position, asked for " + position);
        }
        return this;
    }

    /** A single item has nothing inside it that changes the list. */
    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
    }
}
