/*
 * Holds the host's models and runs location bookkeeping and server setup. loadInWorkerThread reads
 * landscapes and falls back to a default location when the home id has no info. startListening
 * then attaches locationChangeListener to the location collection, so each change marks landscapes
 * as new or pending redownload and then notifies the importer. purgeUnusedLocations removes every
 * location info outside the keep set built by collectKeepIds. The companion object holds edition
 * and store settings and picks servers at random for initServers.
 */
package yo.host.startup

import android.content.pm.PackageManager
import app.core.SystemContext
import storage.res.landscape.remote.paths.ShortIdCodec
import common.core.shared.lib.model.ModelHolder
import app.core.lib.model.server.ServerConfig
import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.ads.AdsAvailability
import rs.lib.mp.deferred.ControllerRegistry
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import rs.lib.mp.util.SystemUtils
import rs.lib.util.CommonUtils
import yo.host.HostManager
import yo.host.billing.Billing
import yo.host.location.WorkerLocationInfoDownloader
import yo.host.options.DebugSettings
import yo.host.options.GeneralOptions
import yo.host.ui.landscape.LandscapeStorage
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.repository.YoRepository
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationRequest2
import yo.widget.WidgetThemeConfig

class HostModel {
    val eventListener = LandscapeImporter(this)
    val infoRegistry = LicenseInfo()
    val locationModel = ModelHolder.getLocationModel()
    val widgetModel = WidgetThemeConfig()
    val iconPicker = WeatherIconPicker()
    val landscapeManager = LandscapeStorage()
    val ads = AdsAvailability.INSTANCE
    /** The store's billing, which HostManager starts in the free edition only; the unlimited edition gets an unstarted one (no direct purchase). */
    val billingModel get() = HostManager.getInstance().billing ?: unlimitedBilling
    private val unlimitedBilling = Billing()
    private val locationChangeListener: EventListener<Event>

    init {
        locationModel.listener = WorkerLocationInfoDownloader()
        // Registered only in startListening. It assumes every event is a DeltaEvent carrying a
        // collection change, and any other event fails the cast. Each info delta updates that
        // location's landscapes before the importer hears about the change.
        locationChangeListener = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                ControllerRegistry.getMainController().prepare()
                val info = (e as DeltaEvent).delta as LocationInfoCollection.LocationInfoCollectionChange
                Log2.info("onLocationInfoCollectionChange(), delta...\n$info")
                for (locationRequest in info.infoDeltas) {
                    updateLandscapes(locationRequest)
                }
                eventListener.onLocationsChange()
            }
        }
    }

    /**
     * Guards loadInWorkerThread so it runs once per instance. A second call throws.
     */
    private var initialized = false


    /**
     * Keep locations
     */
    private fun collectKeepIds(): HashSet<String> {
        // The keep set has three layers: the base ids, then any location with a station, a
        // landscape or a name, then the city id of every kept location. For example, if home is a
        // district whose server info names a city, that city stays too.
        val keepIds = collectBaseIds()
        val model = locationModel
        val fixedHomeId = model.fixedHomeId
        if (fixedHomeId != null) {
            keepIds.add(LocationIds.normalizeId(fixedHomeId))
        }

        val ipLocation = model.ipLocationInfo
        val ipLocationId = ipLocation?.locationId

        if (ipLocationId != null) {
            keepIds.add(LocationIds.normalizeId(ipLocationId))
        }

        // we also keep locations which are simply assigned to landscape or have station set
        for ((id, info) in LocationInfoCollection.getInfos()) {
            val locationId = LocationIds.normalizeId(id)
            val landscapeId = info.getLandscapeId()
            // A location with no station, no landscape and no name is dropped here unless another
            // rule already kept it.
            if (info.getStation() == null && landscapeId == null && !info.hasName()) continue
            if (keepIds.contains(locationId)) continue
            keepIds.add(locationId)
        }

        // city ids of the kept locations are kept too
        val result = HashSet<String>()
        for (id in keepIds) {
            // An id with no info is logged and skipped, so it adds no city, but it stays in
            // keepIds.
            val info = LocationInfoCollection.findInfo(id)
            if (info == null) {
                Log2.logSevere("info is null, locationId=$id, fixedHomeId=$fixedHomeId")
                continue
            }
            val cityId = info.serverInfo.getCity()
            if (cityId != null) {
                result.add(LocationIds.normalizeId(cityId))
            }
        }
        // City ids are added only after the loop, so cities of cities are not followed.
        keepIds.addAll(result)

        return keepIds
    }

    private fun collectBaseIds(): HashSet<String> {
        // Base ids are home, recent locations, the IP location from both its source and its info,
        // and widget locations. Widget entries pointing at "#home" are skipped, because home is
        // already in the set.
        val result = HashSet<String>()
        result.add(locationModel.homeId)
        // keep recent locations
        result.addAll(locationModel.recentLocations)

        val ipLocationId = locationModel.ipLocationSource.locationId
        if (ipLocationId != null) {
            if (!result.contains(ipLocationId)) {
                result.add(ipLocationId)
            }
        }
        val ipLocationInfo = locationModel.ipLocationInfo
        if (ipLocationInfo != null) {
            // An IP location info without a location id is treated as a broken state and throws
            // rather than being skipped.
            val id = ipLocationInfo.locationId ?: error("Required value was null.")
            val x = LocationIds.normalizeId(id)
            if (!result.contains(x)) {
                result.add(x)
            }
        }

        val entries = widgetModel.getWidgetInfos()
        for (config in entries) {
            val locationId = config.locationId
            if (CommonUtils.safeEquals(locationId, "#home")) continue
            result.add(locationId)
        }
        return result
    }

    private fun updateLandscapes(locationRequest: LocationRequest2) {
        // The location model is read through HostManager, so this runs only after startModel has
        // assigned the model.
        val model = HostManager.getInstance().model.locationModel
        val locationId = locationRequest.locationId
        for (item in locationRequest.landscapeItems) {
            val landscapeId = ShortIdCodec.toLandscapeId(item.getShortId())
            var landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            // Any landscape named by an item gets an info entry, creating one if missing, so the
            // flags below always have a target.
            if (landscapeInfo == null) {
                landscapeInfo = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(landscapeInfo)
            }
            // Flag A wins over flag B: if both are set, only A is cleared and the item is marked
            // new, which leaves B for a later pass. isNotified is reset only for the home
            // location, so a new landscape elsewhere does not reset notification.
            if (item.isFlagA()) {
                Log2.info("isNew, id=${item.getShortId()}")
                item.setFlagA(false)
                landscapeInfo.isNew = true
                if (model.homeId == locationId) {
                    landscapeInfo.isNotified = false
                }
            } else if (item.isFlagB()) {
                Log2.info("isReloadPending, id=${item.getShortId()}")
                item.setFlagB(false)
                landscapeInfo.isRedownloadPending = true
            }
            // Each info is applied in the loop, and the collection is applied once after all
            // items.
            landscapeInfo.apply()
        }
        LandscapeInfoCollection.apply()
    }

    /**
     * Picks a random content server and location server to spread load across them. When
     * Flags.extraFlag is set, beta servers are used instead, and DebugSettings.serverUrl overrides
     * the content and location URLs if present.
     */
    fun initServers()
    {
        // Flags.extraFlag replaces the random choice with the beta name. The location server below
        // follows the same rule.
        var name = pickServerName()
        if (Flags.extraFlag) {
            name = betaServerName
        }
        Log2.info("initYoServers(), server name=$name")
        val url = DebugSettings.toServerUrl("https://$name.skyview.example", "")

        // The client id preference is read here. If it has not been written yet, setup gets
        // whatever getStringPref returns for a missing key.
        val clientId = GeneralOptions.getStringPref("client_id")
        ServerConfig.setup(url, clientId)
        ServerConfig.apiVersion = 2
        val params = ServerConfig.params
        params.put("client", clientName)
        try {
            // A package that cannot find its own info is treated as fatal, so a
            // NameNotFoundException becomes an unchecked exception.
            params.put("build", SystemContext.requireInstance().context.packageManager
                .getPackageInfo(SystemContext.requireInstance().context.packageName, 0).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }
        if (StoreConfig.store == Store.HUAWEI) {
            params.put("hms", null)
        }
        // The codec loader gets a copy of the params, so later changes to ServerConfig.params do not
        // reach it.
        ShortIdCodec.loader.setParams(LinkedHashMap(params))

        val locationServerName = pickLocationServer()
        ServerConfig.locationServerUrl = DebugSettings.toServerUrl("https://" + (if (Flags.extraFlag) betaLocationServer else locationServerName) + ".skyview.example", "")
        Log2.info("YoServer.locationServerUrl=" + ServerConfig.locationServerUrl)
    }

    /**
     * Should be run in worker thread
     */
    fun loadInWorkerThread() {
        // The thread check runs before the initialized guard, so a call on the wrong thread fails
        // before the flag is set.
        SystemUtils.checkNotWorkerThread()
        if (initialized) error("Already initialized")
        initialized = true
        // Landscapes are read from the database and the importer is loaded before the home check,
        // so the fallback below runs with that state in place.
        YoRepository.INSTANCE.landscapeRepository.readFromDatabase()
        eventListener.load()
        val homeId = locationModel.homeId
        val homeInfo = LocationInfoCollection.findInfo(homeId)
        Log2.info("HostModel.loadInWorkerThread(), homeId=$homeId, homeInfo=${homeInfo != null}")
        if (homeInfo == null) {
            Crashlytics.setString("homeId", homeId)
            val e = IllegalStateException("homeInfo is null, Oxford assigned")
            // With Flags.extraFlag the missing home info throws. Otherwise it is reported and the
            // location model switches to its default location.
            if (Flags.extraFlag) {
                throw e
            }
            Crashlytics.recordException(e)
            ModelHolder.getLocationModel().useDefaultLocation()
        }
    }

    fun purgeUnusedLocations() {
        // Ids are compared in normalized form: each collection key is normalized before lookup in
        // keepIds, then prefix-stripped back to index the info map.
        val keepIds = collectKeepIds()
        val locationIds = LocationInfoCollection.getInfos()
        val list = ArrayList<String>()
        for (key in locationIds.keys) {
            val locationId = LocationIds.normalizeId(key)
            if (keepIds.contains(locationId)) continue
            // we never delete Oxford
            if (LocationIds.normalizeId("2640729") == LocationIds.normalizeId(locationId)) continue
            list.add(locationId)
        }
        Log2.info("purgeLocations: unused ${list.size} of ${locationIds.size}")
        if (list.isEmpty()) return
        val n = list.size
        for (i in 0 until n) {
            val id = LocationIds.stripIdPrefix(list.get(i))
            val info = locationIds.get(id) as LocationInfo
            Log2.info("location purged, id=$id")
            // Each purged info is checked against homeId before removal and throws instead of
            // deleting. The server id check after removal also throws, so a failure can leave
            // earlier ids already removed.
            if (info.serverLandscapeIdRaw == locationModel.homeId) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCollection.removeInfo(info)
            if (info.serverInfo.getId() == "gn:2640729") {
                error("removing Oxford")
            }
        }
    }

    /**
     * Asks the location model to tell its whole state again (every part of its next change is
     * marked), for a screen that starts showing it.
     */
    fun refresh() = locationModel.notifyUpdated()

    fun startListening() {
        eventListener.start()
        // Debug mode is switched on for the location collection whenever listening starts.
        LocationInfoCollection.setDebug(true)
        // From here on, every collection change reaches locationChangeListener, so
        // loadInWorkerThread must have run first.
        LocationInfoCollection.changeEvent.addListener(locationChangeListener)
        YoRepository.INSTANCE.landscapeRepository.startModelListening()
    }


    enum class Edition {
        UNLIMITED,
        FREE
    }

    enum class Store {
        PLAY_STORE,
        BETA,
        SAMSUNG_APPS,
        AMAZON,
        APPLAND,
        HUAWEI,
        XIAOMI
    }

    companion object {
        @JvmField
        var useLocalServer = false
        @JvmField
        var debugFlag = false
        @JvmField
        var overrideFlag = false

        @JvmField
        var supportedLocales = arrayOf(
            "en",
            "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl",
            "de", "sk", "cs", "da", "fr",
            "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru",
            "uk", "ro", "pt",
            "fi", "sq", "lv", "el",
            "ja", "ko", "chs", "cht",
            "vi", "be"
        )

        /**
         * Defaults to UNLIMITED. isFreeEdition, getAppName, getStoreUrl and getUuid all branch on
         * this value.
         */
        @JvmField
        var edition = Edition.UNLIMITED

        private var clientName = "android"
        private var serverName1 = "android1"
        private var serverName2 = "android2"
        private var serverName3 = "android3"
        private var serverName4 = "android4"
        private var betaServerName = "beta"
        private var locationServer1 = "location1"
        private var locationServer2 = "location2"
        private var betaLocationServer = "beta_location"
        @JvmField
        var enabled = true

        @JvmStatic
        fun getUuid(): String? {
            return if (isFreeEdition()) "YOUR_FREE_EDITION_KEY" else "YOUR_FULL_EDITION_KEY"
        }

        @JvmStatic
        fun getStoreUrl(): String {
            // The store is checked first: three stores get fixed links, the two with edition
            // variants pick by edition, and any other store falls through to the final
            // edition-based link.
            if (StoreConfig.store == Store.SAMSUNG_APPS) {
                return if (edition == Edition.UNLIMITED) "samsungapps://ProductDetail/yo.app" else "samsungapps://ProductDetail/yo.app.free"
            } else if (StoreConfig.store == Store.AMAZON) {
                return if (edition == Edition.UNLIMITED) "http://www.amazon.com/gp/mas/dl/android?p=yo.app" else "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free"
            } else if (StoreConfig.store == Store.HUAWEI) {
                return "https://appgallery.huawei.com/#/app/C100106395"
            }
            return if (edition == Edition.UNLIMITED) "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free" else "https://play.google.com/store/apps/details?id=yo.app.free"
        }

        @JvmStatic
        fun getStoreLink(): String {
            return getStoreUrl()
        }

        @JvmStatic
        fun getWebsiteUrl(): String {
            // The store check comes before useLocalServer, so for that store the local server flag
            // has no effect.
            if (StoreConfig.store == Store.HUAWEI) {
                return "https://appgallery.huawei.com/#/app/C100106395"
            }
            if (useLocalServer) {
                return "http://skyview.example"
            }
            return if (StoreConfig.store == Store.AMAZON) "http://goo.gl/2M6zJI" else "https://y5729.app.goo.gl/kCdB"
        }

        @JvmStatic
        fun getAppName(): String {
            return if (edition == Edition.UNLIMITED) "YoWindowWeather" else "YoWindow"
        }

        @JvmStatic
        fun getUpgradeUrl(): String? {
            // Unlike getStoreUrl, this ignores edition and always points at the unlimited
            // edition's listing.
            if (StoreConfig.store == Store.SAMSUNG_APPS) {
                return "samsungapps://ProductDetail/yo.app"
            }
            return if (StoreConfig.store == Store.AMAZON) "http://www.amazon.com/gp/mas/dl/android?p=yo.app" else "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
        }

        @JvmStatic
        fun isFreeEdition(): Boolean {
            return edition == Edition.FREE
        }

        private fun pickLocationServer(): String {
            // Each location server is chosen with probability 0.5.
            return if (Math.random() < 0.5) locationServer1 else locationServer2
        }

        private fun pickServerName(): String {
            // Four equal bands of 0.25 each: below 0.25 gives android2, below 0.5 android3, below
            // 0.75 android4, and the rest keeps android1. For example, 0.6 yields android4.
            val random = Math.random()
            var name = serverName1
            if (random < 0.25) {
                name = serverName2
            } else if (random < 0.5) {
                name = serverName3
            } else if (random < 0.75) {
                name = serverName4
            }
            return name
        }
    }
}
