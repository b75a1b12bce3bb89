package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Runs the workers' future listeners on the main thread, through the handler that the host's
 * start hands over.
 */
class MainThreadExecutor(private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }

    companion object {
        private var instance: MainThreadExecutor? = null

        fun getInstance(): Executor = checkNotNull(instance) { "MainThreadExecutor not set" }

        fun setInstance(handler: Handler) {
            instance = MainThreadExecutor(handler)
        }
    }
}
