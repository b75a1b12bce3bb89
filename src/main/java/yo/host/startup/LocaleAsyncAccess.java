package yo.host.startup;

import rs.lib.mp.task.Task2;

/**
 * A locale source whose strings are loaded by a task of its own at the host's start.
 */
public interface LocaleAsyncAccess {
    Task2 createLoadTask();
}
