package rs.lib.mp.deferred

/**
 * The thread controller of each thread that registered one, and the main thread's controller.
 */
object ControllerRegistry {
    @JvmField
    val instance: ControllerRegistry = this

    private val controllers = HashMap<Thread, ThreadController>()
    private var mainController: ThreadController? = null

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized(controllers) { controllers[thread] = controller }
    }

    /**
     * The controller registered for the calling thread, or null.
     */
    @JvmStatic
    fun getController(): ThreadController? = synchronized(controllers) { controllers[Thread.currentThread()] }

    fun getMainController(): ThreadController = checkNotNull(mainController) { "main thread controller is not set" }

    fun setMainController(controller: ThreadController) {
        mainController = controller
        ThreadController.main = controller
    }
}
