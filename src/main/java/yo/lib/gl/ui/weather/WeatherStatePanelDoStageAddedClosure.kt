/*
 * Runs when the weather state panel is added to the stage. Unless the panel is disposed, it copies
 * the current connection state, subscribes to connectivity changes and to the location observer's
 * load group, then posts a follow-up closure to the panel's thread.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.download.NetworkMonitor

internal class WeatherStatePanelDoStageAddedClosure(val panel: WeatherStatePanel) : () -> Unit {
    override fun invoke() {
        panel.apply {
            if (isDisposed) return

            val networkMonitor = NetworkMonitor.instance
            isConnected = networkMonitor.isConnected

            networkMonitor.connectivityChangedSignal.addListener(onConnectionChange)
            currentWeatherTask = myMomentModel.location.observer.loadGroup
            // The property is copied into a local so the null check smart-casts; the mutable
            // property itself could not be used as non-null.
            val task = currentWeatherTask
            if (task != null) {
                task.onFinishSignal.addListener(onWeatherTaskFinish)
                task.onProgressSignal.addListener(onWeatherTaskProgress)
            }
            threadController.post(WeatherStatePanelDoStageAddedClosure1x2(this@WeatherStatePanelDoStageAddedClosure))
        }
    }
}
