/*
 * Runs the host's startup as one composite task. Remote config, locale strings, options, a client
 * id task and the weather model task are added first. When options finish, the setup steps, the
 * location provider and a model start are queued one after another. When the model start finishes,
 * the model begins listening, a preload group is appended and two background workers are enqueued.
 */
package yo.host.startup

import app.core.SystemContext
import app.core.task.DelayedTask
import common.core.shared.lib.weather.task.WeatherModelTask
import rs.lib.mp.locale.LocaleStrings
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.host.ClientIdTask
import yo.host.HostManager
import yo.host.boot.HomeSetupTask
import yo.host.boot.InitialSetupTask
import yo.host.boot.PreloadTasks
import yo.host.remoteconfig.RemoteConfigInitTask
import yo.host.options.OptionsLoadTask
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.MainThreadExecutor
import yo.host.worker.WeatherCachePurgeWorker

class HostLoadTask : CompositeTask() {
    /**
     * This model becomes HostManager's model only once startModel runs inside the delayed model
     * task, after options, setup and the location provider.
     */
    val model = HostModel()

    /**
     * Set as the finish callback of the model-start task, so it runs after startModel has given
     * the model to HostManager. The startListening call through HostManager depends on that order.
     */
    private val finishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            HostManager.getInstance().model.startListening()
            addPreloadTasks()
            CheckShowcaseVersionWorker.enqueue(HostManager.getInstance().context)
            WeatherCachePurgeWorker.enqueue(HostManager.getInstance().context)
        }
    }

    /**
     * Preload tasks go into their own composite, so they join this task as one child that is
     * appended after the model has started.
     */
    private fun addPreloadTasks() {
        val preload = CompositeTask()
        PreloadTasks().addTo(preload)
        add(preload)
    }

    /**
     * The model is loaded and its edition set before it is handed to HostManager, so code that
     * reads HostManager's model gets a loaded instance.
     */
    private fun startModel() {
        model.loadInWorkerThread()
        model.infoRegistry.setEdition(HostModel.edition)
        val hostManager = HostManager.getInstance()
        hostManager.model = model
    }


    override fun doInit() {
        // initStarted lives in the companion object, so this guard is per process: a second
        // HostLoadTask instance also fails here, not just a second doInit call.
        if (initStarted) {
            error("HostLoadTask.doInit() already seen")
        }
        initStarted = true
        val hostManager = HostManager.getInstance()
        val remoteConfig = hostManager.stateManager
        add(RemoteConfigInitTask(remoteConfig), true)
        add((LocaleStrings.changeListener as LocaleAsyncAccess).createLoadTask(), true)
        val optionsTask = OptionsLoadTask()
        add(optionsTask, true)
        // Steps added here depend on loaded options. Each is tagged "successive", and the two
        // setup tasks are added only when their need flag is true.
        optionsTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val locationModel = model.locationModel
                val initialSetupTask = InitialSetupTask()
                if (initialSetupTask.need) {
                    add(initialSetupTask, false, "successive")
                }
                val homeSetupTask = HomeSetupTask(locationModel.repository)
                if (homeSetupTask.need) {
                    add(homeSetupTask, false, "successive")
                }
                add(locationModel.provider, false, "successive")
                
                val modelTask =  object : DelayedTask<Any>() {
                    override fun doRun() {
                        startModel()
                    }
                }
                add(modelTask, false, "successive")
                modelTask.onFinishCallback = finishListener
            }
        }
        add(ClientIdTask())
        MainThreadExecutor.setInstance(SystemContext.requireInstance().handler)
        add(WeatherModelTask())
    }

    companion object {
        private var initStarted = false
    }
}
