package app.timeout

import rs.lib.mp.task.ThreadedTask

/**
 * A task whose doRun works on a background thread and leaves its outcome in result, read once the
 * task has finished.
 */
abstract class ThreadTask<T> : ThreadedTask() {
    @Volatile
    var result: T? = null
}
