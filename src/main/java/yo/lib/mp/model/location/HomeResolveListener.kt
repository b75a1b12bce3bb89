/*
 * Wraps another WeatherCacheRecord listener and logs the loaded record when
 * LocationManager2.verbose is set, then forwards it unchanged.
 */
package yo.lib.mp.model.location

import app.weather.model.WeatherCacheRecord
import rs.lib.mp.Log2

class HomeResolveListener internal constructor(private val listener: WeatherCacheRecord.Listener): WeatherCacheRecord.Listener {
    override fun onLoaded(e: WeatherCacheRecord?) {
        if (LocationManager2.verbose) {
            Log2.info("resolved home, record...\n$e")
        }
        listener.onLoaded(e)
    }
}
