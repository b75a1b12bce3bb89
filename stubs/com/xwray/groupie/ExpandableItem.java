package com.xwray.groupie;

/** Stand-in for the groupie library: an item that heads an ExpandableGroup and is told which one. */
public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup group);
}
