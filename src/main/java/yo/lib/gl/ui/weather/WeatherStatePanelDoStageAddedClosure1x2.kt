/*
 * Task2 that runs update() on the panel held by the closure.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.Task2

class WeatherStatePanelDoStageAddedClosure1x2 internal constructor(private val closure: WeatherStatePanelDoStageAddedClosure) : Task2 {
    override fun run() {
        closure.panel.update()
    }
}
