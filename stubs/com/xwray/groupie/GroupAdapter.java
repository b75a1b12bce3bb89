package com.xwray.groupie;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the groupie library: a RecyclerView adapter that shows its groups' items one after another.
 * An item's layout is its view type; any change in a group rebinds the list.
 */
public class GroupAdapter<VH extends GroupieViewHolder> extends RecyclerView.Adapter<VH> implements GroupDataObserver {
    private final List<Group> groups = new ArrayList<>();
    private Item itemForViewType;

    public void add(Group group) {
        groups.add(group);
        group.registerGroupDataObserver(this);
        notifyDataSetChanged();
    }

    public void add(int index, Group group) {
        groups.add(index, group);
        group.registerGroupDataObserver(this);
        notifyDataSetChanged();
    }

    public void remove(Group group) {
        if (groups.remove(group)) {
            notifyDataSetChanged();
        }
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Group getGroupAtAdapterPosition(int position) {
        int rest = position;
        for (Group group : groups) {
            int count = group.getItemCount();
            if (rest < count) {
                return group;
            }
            rest -= count;
        }
        throw new IndexOutOfBoundsException("No group at " + position + " of " + getItemCount());
    }

    public Item getItem(int position) {
        Group group = getGroupAtAdapterPosition(position);
        int start = 0;
        for (Group g : groups) {
            if (g == group) {
                break;
            }
            start += g.getItemCount();
        }
        return group.getItem(position - start);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Group group : groups) {
            count += group.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        itemForViewType = getItem(position);
        return itemForViewType.getLayout();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return (VH) itemForViewType.createViewHolder(view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        getItem(position).bind(holder, position);
    }

    @Override
    public void onChanged(Group group) {
        notifyDataSetChanged();
    }
}
