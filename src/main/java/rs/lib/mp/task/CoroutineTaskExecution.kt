/*
 * Runs the callbacks' notifyExecute on a background coroutine, and a second coroutine awaits that
 * job and then posts notifyComplete through the shared factory. run must come before cancel,
 * because job is lateinit and cancel reads it.
 */
package rs.lib.mp.task

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import rs.lib.mp.PlatformUtils
import rs.lib.mp.util.SystemUtils

class CoroutineTaskExecution (val runnable: ExecutionCallbacks) {
    private var executed = false
    lateinit var job: Deferred<Unit>

    fun cancel() {
        SystemUtils.processQueue()
        job.cancel()
    }

    fun run() {
        job = GlobalScope.async(Dispatchers.Default) {
            runnable.notifyExecute()
        }
        GlobalScope.launch(Dispatchers.Default) {
            job.await()
            if (!executed) {
                PlatformUtils.getSharedFactory().postAsync { runnable.notifyComplete() }
            }
        }
    }
}
