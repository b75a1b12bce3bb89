/*
 * Progress listener for the weather task; it ignores every event.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

class WeatherStatePanelOnWeatherTaskProgressClosure : EventListener<Event> {
    override fun onEvent(event: Event?) {
    }
}
