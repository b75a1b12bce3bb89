package com.xwray.groupie;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the groupie library: a header group followed by child groups that show only while it is
 * expanded. Positions given to and by add/getPosition count the header as 0 and child i as i + 1.
 */
public class ExpandableGroup implements Group, GroupDataObserver {
    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private final List<GroupDataObserver> observers = new ArrayList<>();
    private boolean expanded;

    public ExpandableGroup(Group expandableItem) {
        this.parent = expandableItem;
        expandableItem.registerGroupDataObserver(this);
        if (expandableItem instanceof ExpandableItem) {
            ((ExpandableItem) expandableItem).setExpandableGroup(this);
        }
    }

    public void add(Group group) {
        children.add(group);
        group.registerGroupDataObserver(this);
        onChanged(this);
    }

    /** Inserts the group as child number index. */
    public void add(int index, Group group) {
        children.add(index, group);
        group.registerGroupDataObserver(this);
        onChanged(this);
    }

    public void remove(Group group) {
        if (children.remove(group)) {
            onChanged(this);
        }
    }

    /** 0 for the header, i + 1 for child i, -1 for a group that is not here. */
    public int getPosition(Group group) {
        if (group == parent) {
            return 0;
        }
        int index = children.indexOf(group);
        return index < 0 ? -1 : index + 1;
    }

    public int getChildCount() {
        return children.size();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            onChanged(this);
        }
    }

    @Override
    public int getItemCount() {
        int count = parent.getItemCount();
        if (expanded) {
            for (Group child : children) {
                count += child.getItemCount();
            }
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        int headerCount = parent.getItemCount();
        if (position < headerCount) {
            return parent.getItem(position);
        }
        int rest = position - headerCount;
        if (expanded) {
            for (Group child : children) {
                int count = child.getItemCount();
                if (rest < count) {
                    return child.getItem(rest);
                }
                rest -= count;
            }
        }
        throw new IndexOutOfBoundsException("No item at " + position + " of " + getItemCount());
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        observers.add(observer);
    }

    @Override
    public void onChanged(Group group) {
        for (GroupDataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged(this);
        }
    }
}
