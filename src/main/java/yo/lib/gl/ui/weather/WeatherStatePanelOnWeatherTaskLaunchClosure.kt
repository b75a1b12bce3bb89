/*
 * Handles the start of a weather task. It reports a current task that is unexpectedly still set
 * and ignores tasks that have already finished. Otherwise it makes the task current, attaches the
 * panel's progress and finish listeners, and posts a running-state update to the panel's thread.
 */
package yo.lib.gl.ui.weather

import app.core.DebugLog
import rs.lib.mp.Task2
import rs.lib.mp.Crashlytics
import rs.lib.mp.PlatformUtils
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

class WeatherStatePanelOnWeatherTaskLaunchClosure(val panel: WeatherStatePanel) : EventListener<Event> {
    override fun onEvent(event: Event?) {
        DebugLog.logDebug("WeatherStatePanel.onWeatherTaskLaunch()")
        PlatformUtils.getSharedFactory().prepare()

        if (panel.currentWeatherTask != null) {
            Crashlytics.recordException(IllegalStateException("myCurrentWeatherTask is not null"))
        }

        // The event must be a TaskEvent carrying a CompositeTask; any other event fails here with
        // a ClassCastException.
        val task = (event as TaskEvent).task as CompositeTask
        if (task.isFinished()) return

        panel.currentWeatherTask = task
        task.onProgressSignal.addListener(panel.onWeatherTaskProgress)
        task.onFinishSignal.addListener(panel.onWeatherTaskFinish)

        panel.threadController.post(object : Task2 {
            override fun run() {
                panel.apply {
                    isWeatherTaskRunning = true
                    update()
                }
            }
        })
    }
}
