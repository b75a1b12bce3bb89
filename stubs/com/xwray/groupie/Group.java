package com.xwray.groupie;

/**
 * Stand-in for the groupie library (not served by Maven Central): a piece of a RecyclerView list that
 * shows as one or more items in a row. Only what the app calls.
 */
public interface Group {
    int getItemCount();

    Item getItem(int position);

    void registerGroupDataObserver(GroupDataObserver observer);
}
