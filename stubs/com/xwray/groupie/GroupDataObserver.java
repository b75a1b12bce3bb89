package com.xwray.groupie;

/** Stand-in for the groupie library: told when a group's items change. */
public interface GroupDataObserver {
    void onChanged(Group group);
}
