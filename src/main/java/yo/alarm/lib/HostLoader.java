package yo.alarm.lib;

import rs.lib.mp.Task2;

/**
 * The alarm components' way to start the host's load: the callback runs once the host is loaded.
 */
public interface HostLoader {
    void requestLoad(Task2 callback);
}
