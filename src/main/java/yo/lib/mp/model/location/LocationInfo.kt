/*
 * Keeps one saved location's settings (name, landscape, season, weather provider ids, station,
 * auto and demo flags) beside its server record, and answers calendar, country and astronomy
 * questions from that record. Setters change a field only when the value differs, and record the
 * change in a pending LocationRequest2; dispatchChange later sends that record to observers as one
 * DeltaEvent and clears it. Country and region ids come from the server path and are cached lazily
 * until the server record is reloaded or copied. A district resolves its parent city either
 * through LocationInfoCollection or from a private copy that it owns. Almost every accessor first
 * calls ensureReady.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Crashlytics as ErrorReporter
import rs.lib.mp.PlatformUtils
import rs.lib.mp.astro.AstroCalculator
import rs.lib.mp.astro.GeoPoint
import rs.lib.mp.deferred.ThreadController
import rs.lib.mp.x.DeltaEvent
import rs.lib.mp.x.Event
import app.event.Signal
import rs.lib.mp.json.JsonValues
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.season.SeasonMap

class LocationInfo(info: Location2?) {
  @JvmField
  var observers = Signal<Event>()
  /**
   * Set by dispose; from then on ensureReady returns without touching the updater.
   */
  private var disposed: Boolean = false
  /**
   * The parent city of a district. It is either shared, when cityParent looked it up, or a private
   * copy made by copy or copyFrom.
   */
  private var cityLocation: LocationInfo? = null
  /**
   * True only when cityLocation is a private copy; dispose uses this flag to decide whether the
   * parent is disposed too.
   */
  private var ownsCityLocation = false
  var name: String? = null
    private set
  private var currentProviderId: String? = null
  private var forecastProviderId: String? = null
  /**
   * Changes collected since the last dispatchChange, or null when nothing is pending.
   */
  private var pendingInfo: LocationRequest2? = null
  private var auto = false
  private var landscapeId: String? = null
  private var seasonId: String? = null
  lateinit var serverInfo: Location2
  private var station: Station? = null
  private var demo = false
  /**
   * Built once, on first use by hasEnoughData, and reused for every later time.
   */
  private val astroCalculatorLazy: Lazy<AstroCalculator> = lazy {
    ensureReady()
    AstroCalculator()
  }
  /**
   * Cached after first read and replaced by resetServerIds. For the path "a/b/c" the country id is
   * "a" and the region id is "b"; for "a/b" the region id is null because there is no second
   * slash.
   */
  private var countryIdLazy: Lazy<String> = lazy { readCountryId() }
  val countryId: String
    get() = countryIdLazy.value
  private var regionIdLazy: Lazy<String?> = lazy { readRegionId() }

  /**
   * Throws when the server path has no slash, so any country check fails on such a path.
   */
  private fun readCountryId(): String {
    ensureReady()
    val i = serverRawId.indexOf("/")
    if (i == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
    return serverRawId.substring(0, i)
  }

  private fun readRegionId(): String? {
    ensureReady()
    val i = serverRawId.indexOf("/")
    val i1 = if (i != -1) serverRawId.indexOf("/", i + 1) else -1
    return if (i != -1 && i1 != -1) serverRawId.substring(i + 1, i1) else null
  }

  /**
   * Must run whenever serverInfo's content is replaced; otherwise the cached ids would still
   * describe the previous path.
   */
  private fun resetServerIds() {
    countryIdLazy = lazy { readCountryId() }
    regionIdLazy = lazy { readRegionId() }
  }

  /**
   * Declared above the init block so that it already holds a controller when init passes it to the
   * server record; initializers run in textual order.
   */
  private var updater: ThreadController = PlatformUtils.getDefaultFactory() ?: PlatformUtils.getSharedFactory()

  init {
    if (info != null) {
      serverInfo = info
      info.setChangeListener(updater)
    }
  }

  private val regionId: String?
    get() = regionIdLazy.value

  /**
   * True for every special region and for two further country ids. It selects the direction of the
   * daylight-saving switch in isSpecialDay.
   */
  private val isLegacyRegion: Boolean
    get() {
      ensureReady()
      return isSpecialRegion() || countryId == "3194884" || countryId == "6290252"
    }

  /**
   * Only valid for a district. It caches the city found in LocationInfoCollection without setting
   * ownsCityLocation, so dispose leaves that shared city alone. It throws if the city is itself a
   * district.
   */
  private val cityParent: LocationInfo
    get() {
      ensureReady()
      if (!serverInfo.hasCity()) throw IllegalStateException("Not a district")
      var info = cityLocation
      if (info != null) return info
      info = LocationInfoCollection.requireInfo(LocationIds.normalizeId(checkNotNull(serverInfo.getCity())))
      if (info.serverInfo.hasCity()) throw IllegalStateException("city must not be a district")
      cityLocation = info
      return info
    }

  /**
   * Does nothing after dispose or on a thread without a default factory; otherwise calls prepare
   * on the current updater.
   */
  private fun ensureReady() {
    if (disposed) return
    if (PlatformUtils.getDefaultFactory() == null) return
    updater.prepare()
  }

  /**
   * Reference date of the country, or 0 when the country has none.
   */
  private val transitionDate: Long
    get() {
      ensureReady()
      return when (countryId) {
        "2017370" -> Clock.toMillis(2000, 6, 12)
        "6252001" -> Clock.toMillis(2000, 7, 4)
        "6251999" -> Clock.toMillis(2000, 7, 1)
        else -> 0
      }
    }

  fun hasName(): Boolean {
    ensureReady()
    return name != null
  }

  val isAuto: Boolean
    get() {
      ensureReady()
      return auto
    }

  fun isSpecialRegion(): Boolean {
    ensureReady()
    val countryId = countryId
    return countryId == "2017370" || isSpecialCity || countryId == "630336" || countryId == "1522867"
  }

  fun hasServerInfo(): Boolean {
    ensureReady()
    return this::serverInfo.isInitialized
  }

  /**
   * Sets the shared calculator to the given time and returns whether the moon's horizontal
   * altitude at the earth position exceeds 10.
   */
  fun hasEnoughData(time: Long): Boolean {
    ensureReady()
    astroCalculator.setTime(time)
    return astroCalculator.getMoonHorizontal(earthPosition).altitude > 10
  }

  val isDemo: Boolean
    get() {
      ensureReady()
      return demo
    }

  /**
   * Each id selects a calendar window checked against the day and month of the time; any id
   * outside 1 to 5 gives false.
   */
  fun isSpecialDay(time: Long, id: Int): Boolean {
    ensureReady()
    val day = Clock.getDayOfMonth(time)
    val month = Clock.getMonth(time)
    when (id) {
      1 -> return month == 9 && day >= 29 || month == 10 && day == 1
      2 -> return month == 1 && day >= 12 && day <= 14
      3 -> return month == 3 && day == 1
      4 -> {
        val dn = Clock.dayNumber(time)
        // Legacy regions look up the switch with toDaylightSavings false and all others with true.
        // If the switch falls on day number 100, days 97 through 101 match.
        val toDaylightSavings = !isLegacyRegion
        val switchTime = DaylightSavingRules.INSTANCE.getSwitchTime(Clock.year(time), toDaylightSavings)
        val switchDn = Clock.dayNumber(switchTime)
        // from 3 days before to 1 day after the switch
        return dn <= switchDn + 1 && dn >= switchDn - 3
      }
      5 -> {
        val transitionDate = transitionDate
        // A transitionDate of 0 means the country has no reference date and never matches.
        return if (transitionDate == 0L) false else month == Clock.getMonth(transitionDate) && day == Clock.getDayOfMonth(transitionDate)
      }
    }
    return false
  }

  val isSpecialCity: Boolean
    get() {
      ensureReady()
      return countryId == "690791"
    }

  val isSpecialRegionSecond: Boolean
    get() {
      ensureReady()
      return countryId == "6252001"
    }

  /**
   * The CIS countries, where the New Year gift bringer is Ded Moroz rather than Santa Claus.
   */
  fun isCis(): Boolean = isSpecialRegion()

  /**
   * The side of the road the country drives on, as a direction: 1 (left) or 2 (right).
   */
  fun getTrafficSide(): Int = if (LEFT_HAND_TRAFFIC_COUNTRY_IDS.contains(countryId)) 1 else 2

  /**
   * Countries in the ignored id set count weekdays 6 and 7 as seasonal; every other country counts
   * 7 and 1.
   */
  fun isSeasonal(time: Long): Boolean {
    ensureReady()
    val weekday = Clock.getDayOfWeek(time)
    val countryId = countryId
    return if (SpecialLocations.getIgnoredIdSet().contains(countryId)) {
      weekday == 6 || weekday == 7
    } else {
      weekday == 7 || weekday == 1
    }
  }

  /**
   * The label of the day at the given time in this location: "weekend" on the country's weekend
   * days (see isSeasonal), null on a working day.
   */
  fun getDayLabel(time: Long): String? = if (isSeasonal(time)) "weekend" else null

  /**
   * Returns false, leaving the other fields unchanged, when there is no "server" object or the
   * server record fails to load. It creates an empty server record first if none exists.
   */
  fun loadFromJson(json: JsonElement): Boolean {
    ensureReady()
    if (!this::serverInfo.isInitialized) {
      serverInfo = Location2()
      serverInfo.setChangeListener(updater)
    }
    val serverJson = JsonValues.getObject(json, "server")
    val isServerInfoLoaded = serverInfo.loadWithProviders(serverJson ?: return false)
    if (!isServerInfoLoaded) return false
    // The server path may have changed, so the cached country and region ids are dropped before
    // anything reads them.
    resetServerIds()
    setAuto(JsonValues.getBooleanOr(json, "auto", false))
    name = JsonValues.getString(json, "name")
    setLandscapeId(JsonValues.getString(json, "landscape"))
    currentProviderId = JsonValues.getString(json, "currentProviderId")
    forecastProviderId = JsonValues.getString(json, "forecastProviderId")
    // Empty provider ids are stored as null, in line with setProviderId, which rejects the empty
    // string.
    if ("" == currentProviderId) currentProviderId = null
    if ("" == forecastProviderId) forecastProviderId = null
    setSeasonId(JsonValues.getString(json, "seasonId"))
    setDemo(JsonValues.getBooleanOr(json, "demo", false))
    val stationJson = JsonValues.getObject(json, "station")
    setStation(Station.fromJson(stationJson))
    // Marks the whole record as changed even when no individual setter saw a difference, so the
    // next dispatchChange reports a full reload.
    landscapeInfo.all = true
    return true
  }

  /**
   * Pending change record, created on first access.
   */
  val landscapeInfo: LocationRequest2
    get() {
      ensureReady()
      // Created on the first change after a dispatch; every later setter call adds to the same
      // record until dispatchChange clears it.
      var result = pendingInfo
      if (result == null) {
        result = LocationRequest2(serverLandscapeIdRaw)
        pendingInfo = result
      }
      return result
    }
  /**
   * Gives a district its city id and any other location its own server id.
   */
  val serverLandscapeId: String
    get() {
      ensureReady()
      val district = serverInfo.getCity()
      return district ?: serverLandscapeIdRaw
    }
  /**
   * Returns this until cityLocation has been set by cityParent, copy or copyFrom, even for a
   * district.
   */
  val rootLocation: LocationInfo
    get() {
      ensureReady()
      val cityInfo = cityLocation
      return cityInfo ?: this
    }

  /**
   * Disposes the server record too, so no accessor may be used afterwards.
   */
  fun dispose() {
    disposed = true
    serverInfo.dispose()
    // Disposal cascades to the city parent only when this instance owns its own copy of it. A
    // parent shared through LocationInfoCollection stays in use.
    if (serverInfo.hasCity() && ownsCityLocation) cityLocation?.dispose()
  }

  fun setAuto(value: Boolean) {
    ensureReady()
    if (auto == value) return
    auto = value
  }

  fun copyFrom(ob: LocationInfo) {
    ensureReady()
    serverInfo.copyFrom(ob.serverInfo)
    resetServerIds()
    name = ob.name
    setAuto(ob.isAuto)
    setLandscapeId(ob.getLandscapeId())
    currentProviderId = ob.currentProviderId
    forecastProviderId = ob.forecastProviderId
    setSeasonId(ob.getSeasonId())
    setDemo(ob.isDemo)
    cityLocation = if (ob.serverInfo.hasCity()) ob.cityParent.copy() else null
    ownsCityLocation = cityLocation != null
    setStation(ob.getStation()?.copy())
  }

  fun setDemo(value: Boolean) {
    ensureReady()
    if (demo == value) return
    demo = value
  }

  /**
   * The literal string "null" is reported to the error reporter and ignored, and the stored id
   * stays as it was; writeJson throws on that same string.
   */
  fun setLandscapeId(landscapeId: String?) {
    ensureReady()
    if (landscapeId == "null") {
      ErrorReporter.recordException(IllegalStateException("landscape id is null string"))
      return
    }
    if (this.landscapeId == landscapeId) return
    this.landscapeId = landscapeId
    landscapeInfo.all = true
  }

  fun setName(name: String) {
    ensureReady()
    if (this.name == name) return
    this.name = name
    landscapeInfo.all = true
  }

  /**
   * Only "current" and "forecast" can be set. An unknown request id throws inside getProviderIdFor
   * before the when is reached, and "nowcasting" throws unless it equals its fixed value.
   */
  fun setProviderId(requestId: String, providerId: String?) {
    ensureReady()
    if ("" == providerId) throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
    if (getProviderIdFor(requestId) == providerId) return
    when (requestId) {
      "current" -> {
        currentProviderId = providerId
        landscapeInfo.all = true
      }
      "forecast" -> {
        forecastProviderId = providerId
        landscapeInfo.all = true
      }
      else -> throw IllegalStateException("Unexpected providerId=$providerId")
    }
  }

  fun setSeasonId(seasonId: String?) {
    ensureReady()
    if (this.seasonId == seasonId) return
    this.seasonId = seasonId
    landscapeInfo.all = true
  }

  fun setStation(station: Station?) {
    ensureReady()
    // Compares by identity, so a different but equal station still counts as a change and flags
    // station info.
    if (this.station === station) return
    this.station = station
    landscapeInfo.setStationInfo(true)
  }

  fun toJson(): String {
    val json = LinkedHashMap<String, JsonElement>()
    writeJson(json)
    return JsonValues.toJsonString(JsonObject(json))
  }

  /**
   * Binds the info's thread checks to the thread controller of the calling thread, before the info
   * is handed to a block posted there.
   */
  fun prepareForUse() {
    // Also rebinds the server record's change listener, when there is one, to the new controller.
    updater = PlatformUtils.getDefaultFactory() ?: PlatformUtils.getSharedFactory()
    if (this::serverInfo.isInitialized) serverInfo.setChangeListener(updater)
  }

  /**
   * Sends nothing when no setter has changed anything since the last call. The record is cleared
   * before dispatch, so changes made by observers start a new one.
   */
  fun dispatchChange() {
    ensureReady()
    pendingInfo?.let {
      val event = DeltaEvent(Event.Companion.change, it)
      pendingInfo = null
      observers.dispatch(event)
    }
  }

  /**
   * The "auto" key is written only when true, as the string "true", and "demo" is left out when it
   * is false.
   */
  fun writeJson(map: MutableMap<String, JsonElement>) {
    ensureReady()
    val serverJson = LinkedHashMap<String, JsonElement>()
    JsonValues.putObject(map, "server", JsonObject(serverJson))
    serverInfo.fillMap(serverJson)
    if (isAuto) JsonValues.putString(map, "auto", "true")
    if (getLandscapeId() == "null") throw IllegalStateException("myLandscapeId is null string")
    JsonValues.putString(map, "name", name)
    JsonValues.putString(map, "landscape", getLandscapeId())
    JsonValues.putString(map, "currentProviderId", currentProviderId)
    JsonValues.putString(map, "forecastProviderId", forecastProviderId)
    JsonValues.putString(map, "seasonId", getSeasonId())
    JsonValues.putBooleanUnlessDefault(map, "demo", isDemo, false)
    val station = getStation()
    if (station != null) {
      val stationJson = LinkedHashMap<String, JsonElement>()
      JsonValues.putObject(map, "station", JsonObject(stationJson))
      station.toJson(stationJson)
    }
  }

  /**
   * Builds an independent instance: the server record, parent city and station are copied, and the
   * result owns its parent copy.
   */
  fun copy(): LocationInfo {
    ensureReady()
    val serverInfoCopy = serverInfo.copy()
    val result = LocationInfo(serverInfoCopy)
    result.name = name
    result.setAuto(isAuto)
    result.setLandscapeId(getLandscapeId())
    result.currentProviderId = currentProviderId
    result.forecastProviderId = forecastProviderId
    result.setSeasonId(getSeasonId())
    result.setDemo(isDemo)
    result.cityLocation = if (serverInfo.hasCity()) cityParent.copy() else null
    result.ownsCityLocation = result.cityLocation != null
    result.setStation(getStation()?.copy())
    return result
  }

  /**
   * Looks up the country code by country id. Four region ids force the lookup result to null, and
   * any missing code falls back to "us".
   */
  fun getCountryCode(): String {
    val countryId = countryId
    var result = CountryCodes.INSTANCE.getCountryCodes()[countryId]
    if (regionId == "703883" || regionId == "694422" || regionId == "702657" ||
      regionId == "709716"
    ) {
      result = null
    }
    if (result == null) {
      result = "us"
    }
    return result
  }

  /**
   * Returns resolved landscape ID, taking into account the case when we have a district location object,
   * and the landscape may be defined for a city.
   */
  fun getResolvedLandscapeId(): String? {
    ensureReady()
    var result = getLandscapeId()
    // For a district, the city's landscape id replaces this one even when the city's id is null;
    // only then does the app package from the server record fill a null result.
    if (serverInfo.hasCity()) {
      val cityLocation = cityParent
      result = cityLocation.getLandscapeId()
    }
    if (result == null) {
      result = serverInfo.getAppPackage()
    }
    return result
  }

  fun getDistrictName(): String? {
    ensureReady()
    if (!serverInfo.hasCity()) return null
    return nameOrServerName
  }

  /**
   * A district returns the parent city's name; any other location returns its own name, or the
   * server name when none is set.
   */
  val cityName: String?
    get() {
      ensureReady()
      val result = nameOrServerName
      return if (serverInfo.hasCity()) cityParent.nameOrServerName else result
    }

  /**
   * For a district whose city is "A" and district name is "B" this gives "A, B"; otherwise it
   * gives just the city name.
   */
  fun getFullDisplayName(): String? {
    ensureReady()
    val result = cityName
    val locationName = getDistrictName()
    return if (locationName != null) "$result, $locationName" else result
  }

  /**
   * Scale factor for the country, 0.01 by default.
   */
  val scaleFactor: Float
    get() {
      val countryId = countryId
      when (countryId) {
        "2635167", "3175395" -> return 0.1f
        "6252001", "3017382" -> return 0.3f
        "3562981" -> return 0.8f
      }
      return 0.01f
    }

  val earthPosition: GeoPoint
    get() {
      ensureReady()
      return serverInfo.getEarthPosition()
    }
  val serverLandscapeIdRaw: String
    get() {
      ensureReady()
      return serverInfo.getId()
    }

  fun getLandscapeId(): String? {
    ensureReady()
    return landscapeId
  }
  val nameOrServerName: String
    get() {
      ensureReady()
      var name = name
      if (name == null) name = serverInfo.getName()
      return name
    }
  val serverRawId: String
    get() {
      ensureReady()
      return serverInfo.getPath()
    }
  /**
   * "nowcasting" always maps to a fixed provider id that cannot be overridden, and any other
   * unknown request id throws.
   */
  fun getProviderIdFor(requestId: String): String? {
    ensureReady()
    return when (requestId) {
      "current" -> currentProviderId
      "forecast" -> forecastProviderId
      "nowcasting" -> "rallelix-nowcasting"
      else -> throw IllegalStateException("Unexpected requestId=$requestId")
    }
  }

  fun getSeasonId(): String? {
    ensureReady()
    return seasonId
  }

  val region: SeasonMap?
    get() {
      ensureReady()
      return serverInfo.getSeasonMap()
    }

  fun getStation(): Station? {
    ensureReady()
    return station
  }
  private val astroCalculator: AstroCalculator
    get() {
      return astroCalculatorLazy.value
    }

  /**
   * Location time zone offset in milliseconds.
   * @return time offset or 0 if not known yet
   */
  fun getTimeOffsetMillis(): Long {
    ensureReady()
    val offset = serverInfo.getTimeZoneOffset()
    // A NaN offset from the server record means the offset is not known yet and yields 0.
    return if (offset.isNaN()) 0 else Clock.getOffset(offset)
  }
  val timeZoneOffset: Float
    get() {
      ensureReady()
      return serverInfo.getTimeZoneOffset()
    }

  val threshold: Int by lazy {
    ensureReady()
    val id = LocationIds.stripIdPrefix(countryId)
    val watchIdSet = SpecialLocations.getListedIds()
    val idSet = hashSetOf(*watchIdSet)
    if (idSet.contains(id))
      2
    else {
      2
    }
  }

  /**
   * Appends the resolved landscape, the district flag and the normalized city id after the
   * formatted JSON.
   */
  override fun toString(): String {
    ensureReady()
    val map = LinkedHashMap<String, JsonElement>()
    writeJson(map)
    val result = StringBuilder(JsonValues.formatJson(JsonObject(map)))
    result.append("\nresolvedLandscapeId=").append(getResolvedLandscapeId())
    result.append("\nisDistrict()=").append(serverInfo.hasCity())
    result.append("\ncityId=").append(LocationIds.normalizeNullableId(serverInfo.getCity()))
    return result.toString()
  }

  companion object {
    /**
     * GeoNames ids of countries that keep to the left: United Kingdom, Ireland, Malta, Cyprus,
     * India, Pakistan, Bangladesh, Sri Lanka, Nepal, Japan, Thailand, Malaysia, Singapore,
     * Indonesia, Hong Kong, Australia, New Zealand, South Africa, Kenya, Jamaica.
     */
    private val LEFT_HAND_TRAFFIC_COUNTRY_IDS = setOf("2635167", "2963597", "2562770", "146669",
      "1269750", "1168579", "1210997", "1227603", "1282988", "1861060", "1605651", "1733045",
      "1880251", "1643084", "1819730", "2077456", "2186224", "953987", "192950", "3489940")

    /**
     * Starts from an instance without a server record, so loadFromJson creates a new one for it.
     */
    fun parse(s: String): LocationInfo {
      val json = JsonValues.parse(s).jsonObject
      val info = LocationInfo(null)
      info.loadFromJson(json)
      return info
    }
  }
}
