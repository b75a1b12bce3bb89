package yo.host.worker

import androidx.work.Data

/**
 * A user weather report as the report worker's input data: the keys are the upload's parameter
 * names; holdFor only tells how long the report may wait before it is dropped.
 */
class WorkerWeatherData {
    var weather: String? = null
    var holdForMs: Long = 0
    var utcObserved: Long = 0
    var lat: Double = Double.NaN
    var lon: Double = Double.NaN
    var altitude: Double = Double.NaN
    var accuracy: Float = Float.NaN
    var locationId: String? = null

    fun toData(): Data = Data.Builder()
        .putString("weather", weather)
        .putLong("holdFor", holdForMs)
        .putLong("utc_observed", utcObserved)
        .putDouble("lat", lat)
        .putDouble("lon", lon)
        .putDouble("altitude", altitude)
        .putFloat("accuracy", accuracy)
        .putString("location_id", locationId)
        .build()

    companion object {
        @JvmStatic
        fun fromData(data: Data): WorkerWeatherData = WorkerWeatherData().apply {
            weather = data.getString("weather")
            holdForMs = data.getLong("holdFor", 0)
            utcObserved = data.getLong("utc_observed", 0)
            lat = data.getDouble("lat", Double.NaN)
            lon = data.getDouble("lon", Double.NaN)
            altitude = data.getDouble("altitude", Double.NaN)
            accuracy = data.getFloat("accuracy", Float.NaN)
            locationId = data.getString("location_id")
        }
    }
}
