package yo.host.boot;

import rs.lib.mp.task.CompositeTask;

/**
 * The loads that HostLoadTask runs once the model is in place, so that the first screen finds them
 * done. None is known to this host yet.
 */
public class PreloadTasks {
    public void addTo(CompositeTask task) {
    }
}
