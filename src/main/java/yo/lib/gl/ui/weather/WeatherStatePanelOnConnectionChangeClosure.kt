/*
 * Listens for connectivity changes: it reads the connected flag where the signal fires, then posts
 * to the panel's thread to store it and update the panel.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.download.NetworkMonitor
import rs.lib.mp.x.EventListener

class WeatherStatePanelOnConnectionChangeClosure(val panel: WeatherStatePanel) : EventListener<Any> {
    override fun onEvent(event: Any?) {
        val connected = NetworkMonitor.instance.isConnected
        panel.threadController.post {
            panel.apply {
                isConnected = connected
                update()
            }
        }
    }
}
