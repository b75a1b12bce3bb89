/*
 * Handles the reload action by posting, through the shared factory, a refresh of the panel's
 * location weather observer.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.PlatformUtils
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

class WeatherStatePanelOnReloadActionClosure(val panel: WeatherStatePanel) : EventListener<Event> {
    override fun onEvent(event: Event?) {
        PlatformUtils.getSharedFactory().post {
            panel.myMomentModel.location.observer.refresh()
        }
    }
}
