/*
 * Wraps a WeatherCacheRecord listener and forwards each loaded record unchanged, without logging.
 */
package yo.lib.mp.model.location

import app.weather.model.WeatherCacheRecord

class ResolveListener internal constructor(private val listener: WeatherCacheRecord.Listener): WeatherCacheRecord.Listener {
    override fun onLoaded(e: WeatherCacheRecord?) {
        listener.onLoaded(e)
    }
}
