/*
 * Handles the end of the panel's weather task. It detaches both task listeners and clears the
 * current task. It then posts to the panel's thread an update that records whether the task was
 * manual and, for a manual task, restarts the notification timer. Finally it records the internet
 * lock state.
 */
package yo.lib.gl.ui.weather

import app.core.DebugLog
import rs.lib.mp.Task2
import rs.lib.mp.download.InternetAccessLock
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

class WeatherStatePanelOnWeatherTaskFinishClosure(val panel: WeatherStatePanel) : EventListener<Event> {
    override fun onEvent(event: Event?) {
        DebugLog.logDebug("WeatherStatePanel, onWeatherTaskFinish()")
        // A launch must have set a current task; a finish with none throws here before any
        // listener is removed.
        val task = panel.currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
        panel.currentWeatherTask?.apply {
            onFinishSignal.removeListener(this@WeatherStatePanelOnWeatherTaskFinishClosure)
            onProgressSignal.removeListener(panel.onWeatherTaskProgress)
        }
        panel.currentWeatherTask = null

        // Computed now, before posting, so the posted block uses the captured value rather than
        // reading the panel later.
        val manual = panel.hasManualTask(task)
        panel.threadController.post(object : Task2 {
            override fun run() {
                panel.apply {
                    wasManualUpdate = manual
                    isWeatherTaskRunning = false
                    if (manual) {
                        val delay: Long = if (wasManualUpdate) 3000L else 1000L
                        notificationTimer.setDelay(delay)
                        notificationTimer.reset()
                        notificationTimer.start()
                    }
                    update()
                }
            }
        })

        panel.isInternetLockEnabled = InternetAccessLock.isLocked()
    }
}
