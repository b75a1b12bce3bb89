package yo.host.startup

/**
 * The host model's hook for the landscapes of its locations: load() runs with the model's load,
 * start() once the model listens, and onLocationsChange() after each change of the locations has
 * updated the landscape flags.
 */
class LandscapeImporter(private val model: HostModel) {
    var isLoaded = false
        private set
    var isStarted = false
        private set

    fun load() {
        isLoaded = true
    }

    fun start() {
        isStarted = true
    }

    fun onLocationsChange() {
    }
}
