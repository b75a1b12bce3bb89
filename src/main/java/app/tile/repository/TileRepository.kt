/*
 * Resolves radar map tiles for a TileParams from a shared tile cache, and derives, stitches or
 * downloads them when no suitable cached tile exists. resolveTile is the entry point: it returns a
 * cached tile, derives a low-res tile from a loaded lower-zoom ancestor, stitches subtiles when
 * the zoom is below the capabilities' minimum, or falls back to loadTile, which queues downloads
 * and caches a loading placeholder. Downloads go through RequestManager, and each completion is
 * handled on the Main dispatcher. There the result is cached and then used to fill tiles parked in
 * two parent-to-children indexes. Results reach callers through the listener property, so it must
 * be set before tiles are requested. capabilities must also be set first: when it is null,
 * isZoomAvailable reports false and getSubtiles then throws.
 */
package app.tile.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.PlatformUtils
import rs.weather.radar.rallelix.model.CapabilitiesData
import rs.weather.radar.rallelix.model.Extent
import app.radar.log.RadarLog
import app.radar.request.RallelixTileFactory
import app.radar.request.RequestManager
import app.radar.tile.TileParams
import k.b.a.f.image.TileImages
import k.b.a.f.loader.TileRequest

class TileRepository(
    myRequestManager: RequestManager,
    myRequestFactory: RallelixTileFactory
) {
    private val requestManager: RequestManager = myRequestManager
    private val requestFactory: RallelixTileFactory = myRequestFactory
    /**
     * Download completions are launched in this Main-dispatcher scope, so the post-download steps
     * run there in order, one callback at a time until a suspension.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Supplies the per-api extent whose minZoom decides whether a zoom can be downloaded directly
     * or must be stitched from subtiles.
     */
    var capabilities: CapabilitiesData? = null

    /**
     * Only channel for asynchronous results: derived, stitched and downloaded tiles are all
     * reported through onTileLoaded here.
     */
    var listener: TileListener? = null

    private var disposed: Boolean = false

    /**
     * Non-high-res tiles above this zoom are not downloaded themselves; their ancestor at this
     * zoom is fetched and the tile is derived from it.
     */
    val baseZoom: Int = 4
    private var tileGenerator: TileDeriver = TileScaler()
    private var tileCache: TileSource = TileCacheImpl

    /**
     * Maps a base-zoom tile being downloaded to the higher-zoom non-high-res tiles that will be
     * derived from it once it arrives.
     */
    private val waitingRequests = TileParentIndex()
    /**
     * Maps a tile below the minimum zoom to the subtiles being downloaded so that it can be
     * stitched once all of them have finished.
     */
    private val waitingChildren = TileParentIndex()

    /**
     * Image bytes given to placeholder tiles in STATE_LOADING while their download is pending.
     */
    var loadingTileData: ByteArray = ByteArray(0)

    /**
     * Image bytes stored in every error tile; empty until setErrorTileData is called.
     */
    private var errorTileData: ByteArray = ByteArray(0)

    /**
     * In-flight downloads keyed by buildKey, used so the same tile is never submitted twice at
     * once.
     */
    private val activeRequests: HashMap<String, TileRequest> = HashMap<String, TileRequest>()

    init {
        // Order matters: the downloaded tile must be cached first, because the derivation step
        // reads it back from the cache and throws if it is absent, and the stitching step checks
        // sibling states in the cache. The key is removed last, so requests made while the handler
        // is suspended are still deduplicated.
        requestManager.listener = object : RequestManager.RequestListener {
            override fun onRequestComplete(request: TileRequest) {
                scope.launch {
                    RadarLog.debug("YoRadar::TileRepository", "onDownloadFinished: %s", request.getParams())
                    processDownloadResult(request)
                    updateWaitingBiggerZoomRequests(request)
                    updateSmallerZoomRequests(request)
                    activeRequests.remove(buildKey(request.params))
                }
            }
        }
    }

    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    fun invalidateTile(tileParams: TileParams) {
        tileCache.evictTile(tileParams)
    }

    private fun cacheTile(tile: TileData) {
        tileCache.putTile(tile)
    }

    /**
     * Marks the params high-res before the lookup and caching, so the stored tile counts as a real
     * download. A failed download does not overwrite a tile that is already loaded; it only
     * refreshes lastAccess, so the old image stays visible.
     */
    private fun processDownloadResult(request: TileRequest) {
        val success: Boolean = request.isSuccess()
        val bytes: ByteArray? = request.getData()
        val params: TileParams = request.getParams()
        params.setHighRes(true)

        var tile: TileData? = getTile(params)
        if (!success && tile != null && tile.isLoaded()) {
            tile.lastAccess = PlatformUtils.currentTimeMillis()
        } else {
            tile = createAndCacheTile(success, bytes, params)
        }
        this.listener?.onTileLoaded(tile)
    }

    /**
     * Runs for each finished subtile. It returns until every sibling registered under the same
     * parent is cached and no longer loading. A single error among them turns the parent into an
     * error tile; otherwise the full subtile list is recomputed and stitched into the parent
     * image.
     */
    private fun updateSmallerZoomRequests(request: TileRequest) {
        val params: TileParams = request.params
        val parent: TileParams = waitingChildren.findParent(params) ?: return
        val children: List<TileParams> = waitingChildren.getChildren(parent) ?: return

        var allLoaded = true
        var hasErrors = false
        val siblings: MutableList<TileData> = ArrayList()
        for (sibling in children) {
            val tile: TileData? = tileCache.getTile(sibling)
            if (tile == null || tile.isLoading()) {
                allLoaded = false
                break
            }
            if (tile.isError()) {
                hasErrors = true
            }
            siblings.add(tile)
        }

        if (!allLoaded) return

        RadarLog.info("YoRadar::TileRepository", "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s", parent)

        var tileData: ByteArray? = null
        if (!hasErrors) {
            RadarLog.debug("YoRadar::TileRepository", "updateWaitingSmallerZoomRequestsTileData: creating tile %s",  parent)
            val subTiles = getSubtiles(parent)
            val tiles: MutableList<TileData> = ArrayList<TileData>(10)
            for (sub in subTiles) {
                tiles.add(tileCache.getTile(sub)
                    ?: throw IllegalStateException("Required value was null."))
            }
            tileData = TileImages.INSTANCE.stitchTiles(tiles)
        }

        val tile = createAndCacheTile(!hasErrors, tileData, parent)
        parent.setHighRes(true)
        listener?.onTileLoaded(tile)
        waitingChildren.removeChildren(parent)
    }

    /**
     * False when capabilities or the api's extent is missing, or when the zoom is below the
     * extent's minZoom. For example, with minZoom 6, zoom 5 gives false and zoom 6 gives true.
     */
    private fun isZoomAvailable(params: TileParams): Boolean {
        val caps = capabilities ?: return false;
        val imageData = caps.getImageData(params.api.index)
        val extent: Extent?
        if (imageData != null) {
            extent = imageData.extent;
        } else {
            extent = null;
        }

        return extent != null && extent.minZoom <= params.zoom;
    }

    /**
     * Splits the tile into its covering tiles at the api's minZoom, and throws when capabilities,
     * image data or extent is missing.
     */
    private fun getSubtiles(params: TileParams): List<TileParams> {
        val caps = capabilities ?: throw IllegalStateException("Required value was null.")
        val imageData = caps.getImageData(params.api.index) ?: throw IllegalStateException("Required value was null.")
        val extent = imageData.extent ?:  throw IllegalStateException("Required value was null.")
        val minZoom = extent.minZoom

        return TileScaler.Companion.subdivide(params, minZoom)
    }

    /**
     * Expects baseParams to be cached; an unloaded base yields an uncached error tile instead of a
     * derived one.
     */
    private fun getOrGenerateTile(params: TileParams, baseParams: TileParams): TileData {
        val baseTile = tileCache.getTile(baseParams) ?: throw IllegalStateException("Required value was null.")

        if (!baseTile.isLoaded()) {
            return TileData(params, TileState.STATE_ERROR, errorTileData)
        } else {
            RadarLog.debug("YoRadar::TileRepository", "getTile: generating tile for: %s", params)
            return tileGenerator.deriveTile(params, baseTile) ?: throw IllegalStateException("Required value was null.")
        }
    }

    private fun toBaseZoom(params: TileParams): TileParams {
        val baseParams = tileGenerator.parentParams(params, this.baseZoom)
        baseParams.setHighRes(true)
        return baseParams
    }

    /**
     * A successful result must carry bytes, or this throws. A failure stores errorTileData and
     * leaves createdAt unset. Either way the tile replaces any cached entry.
     */
    private fun createAndCacheTile(success: Boolean, bytes: ByteArray?, params: TileParams): TileData {
        val data = if (success) bytes ?: throw IllegalStateException("Required value was null.") else this.errorTileData
        val tile = TileData(params, data)
        if (success) {
            tile.createdAt = PlatformUtils.currentTimeMillis()
            tile.state = TileState.STATE_LOADED
        } else {
            tile.state = TileState.STATE_ERROR
        }
        tileCache.putTile(tile)
        return tile
    }

    /**
     * Returns null as soon as any subtile is missing, unloaded or in error, so a partial image is
     * never stitched. The result is not cached here.
     */
    private fun buildHigherResTile(params: TileParams): TileData? {
        val subTiles = getSubtiles(params)
        val tiles: MutableList<TileData> = ArrayList<TileData>(subTiles.size)
        for (sub in subTiles) {
            val tile = tileCache.getTile(sub)
            if (tile == null || !tile.isLoaded() || tile.isError()) {
                return null
            }
            tiles.add(tile)
        }

        val tileData = TileImages.INSTANCE.stitchTiles(tiles)

        RadarLog.info("YoRadar::TileRepository", "getHigherResTileData: creating tile %s", params)
        return TileData(params, tileData)
    }

    /**
     * A non-high-res tile above baseZoom is redirected to its base-zoom ancestor and parked in
     * waitingRequests. If the original zoom is below minZoom, the single download is replaced by
     * the subtiles that are not loaded and not already in flight, each registered in
     * waitingChildren.
     */
    private fun requestDownloads(params: TileParams) {
        var paramsToDownload = params
        if (!params.isHighRes && params.zoom > baseZoom) {
            this.listener?.onTileRequested(params)
            paramsToDownload = toBaseZoom(params)
            waitingRequests.addChild(paramsToDownload, params)
        }

        // Deduplication covers only the tile chosen for download, and the key ignores the high-res
        // flag and api.
        if (activeRequests.containsKey(buildKey(paramsToDownload))) {
            return
        }

        val toDownload: MutableList<TileParams> = ArrayList()
        toDownload.add(paramsToDownload);

        if (!isZoomAvailable(params)) {
            toDownload.clear()
            this.listener?.onTileRequested(params)
            val subTiles = getSubtiles(params)

            for (sub in subTiles) {
                sub.setHighRes(true)
                val tile = tileCache.getTile(sub)
                if (tile == null || !tile.isLoaded()) {
                    val key = buildKey(sub)
                    if (!activeRequests.containsKey(key)) {
                        toDownload.add(sub)
                        waitingChildren.addChild(params, sub)
                    }
                }
            }
        }

        for (item in toDownload) {
            RadarLog.debug("YoRadar::TileRepository", "downloadTile: %s", item)
            this.listener?.onTileRequested(item)
            val request: TileRequest = this.requestFactory.createTileLoader(item)
            activeRequests.put(buildKey(item), request)
            this.requestManager.submitRequest(request)
        }
    }

    /**
     * Always submits downloads first. It returns the cached tile unless that tile is missing or in
     * error, in which case a loading placeholder replaces it in the cache.
     */
    private fun loadTile(params: TileParams): TileData {
        requestDownloads(params)
        val tile = tileCache.getTile(params)
        if (tile != null) {
            if (!tile.isError()) {
                return tile
            }
        }

        val placeholder = TileData(params, TileState.STATE_LOADING, loadingTileData)
        cacheTile(placeholder)
        return placeholder
    }


    /**
     * Walks down one zoom at a time, starting at zoom - 1, while the previous zoom was at least
     * baseZoom, and returns the first ancestor cached as loaded. For example, zoom 6 with baseZoom
     * 4 tries 5, 4 and then 3.
     */
    private fun findLoadedAncestor(params: TileParams?): TileParams? {
        if (params == null) return null

        if (params.zoom <= this.baseZoom) {
            return null
        }

        var zoom = params.zoom;
        while(zoom >= this.baseZoom) {
            zoom--;
            val ancestor = this.tileGenerator.parentParams(params, zoom)
            val tile = this.tileCache.getTile(ancestor)
            if (tile != null && tile.isLoaded()) {
                return ancestor
            }
        }

        return null;
    }

    /**
     * A cached high-res tile satisfies any request, but a low-res one satisfies only a low-res
     * request.
     */
    private fun hasLoadedTile(params: TileParams): Boolean {
        val tile = tileCache.getTile(params)
        return (tile != null
            && tile.isLoaded()
            && (tile.params.isHighRes() || params.isHighRes() == tile.params.isHighRes())
        )
    }

    /**
     * Each waiting tile is first cached as an error tile. It is replaced by a derived tile only
     * when the download succeeded with non-empty data, so failures leave every waiting tile in
     * error and reported.
     */
    suspend fun updateWaitingBiggerZoomRequests(request: TileRequest) {
        val success = request.isSuccess()
        val data = request.data
        val requestParams = request.params
        var generated = 0

        val biggerZoomRequests = this.waitingRequests.getChildren(requestParams)?.toList()
        if (biggerZoomRequests == null || biggerZoomRequests.isEmpty()) {
            return
        }
        waitingRequests.removeChildren(requestParams)

        // Deriving tiles is done off the main thread on a copy of the waiting list; tiles that
        // start waiting meanwhile are processed afterward.
        return withContext(Dispatchers.Default) {
            RadarLog.debug("YoRadar::TileRepository", "updateWaitingBiggerZoomRequestsTileData: %s, processing awaiting requests %d", requestParams, biggerZoomRequests.size)
            var loggedGeneration = false

            for (pending in biggerZoomRequests) {
                var result = createAndCacheTile(false, null, pending)
                val shouldGenerate = if (data != null) data.isNotEmpty() else false

                if (success && shouldGenerate) {
                    if (!loggedGeneration) {
                        loggedGeneration = true
                        RadarLog.debug("YoRadar::TileRepository", "updateWaitingBiggerZoomRequestsTileData: generating tile for: %s", pending)
                    }

                    val deriver = tileGenerator;
                    val sourceTile = tileCache.getTile(requestParams) ?: throw IllegalStateException("Required value was null.")
                    result = deriver.deriveTile(pending, sourceTile) ?: throw IllegalStateException("Required value was null.")
                    // Evicts the interim error entry before the derived tile is stored.
                    invalidateTile(pending)
                    cacheTile(result)
                    generated++;
                }

                this@TileRepository.listener?.onTileLoaded(result)
            }

            RadarLog.debug("YoRadar::TileRepository", "updateWaitingBiggerZoomRequestsTileData: %s, processing awaiting requests finished. Generated tiles %d", requestParams, generated)
            Unit
        }.also {
            // Recurses until no tiles wait on this request's params; the early return on an empty
            // list ends it.
            updateWaitingBiggerZoomRequests(request)
        }
    }

    /**
     * Clears the in-flight map and detaches both listeners, so no further results are reported
     * from this repository.
     */
    fun dispose() {
        disposed = true
        activeRequests.clear()
        listener = null
        requestManager.listener = null
    }

    fun getTile(params: TileParams): TileData? {
        return tileCache.getTile(params)
    }

    /**
     * A cached error tile is returned without retrying when no loaded ancestor exists. A
     * successful stitch sets params high-res, which also skips the ancestor derivation below. A
     * derived tile is cached only when it loaded; an error result is returned without being
     * stored.
     */
    fun resolveTile(params: TileParams): TileData? {
        if (hasLoadedTile(params)) {
            return tileCache.getTile(params)
        }

        val baseTileParams = findLoadedAncestor(params)
        val hasBaseTile = baseTileParams != null

        var tileData = tileCache.getTile(params);

        if (tileData != null && tileData.isError() && !hasBaseTile) {
            return tileData
        }

        // If we have a base tile and the tile is not high res, we can skip loading the tile
        var needsLoad = !(hasBaseTile && !params.isHighRes())

        if (!isZoomAvailable(params)) {
            val mergedTile: TileData? = buildHigherResTile(params)
            if (mergedTile != null) {
                params.setHighRes(true)
                cacheTile(mergedTile)
                tileData = mergedTile;
                needsLoad = false;
            } else {
                // At least one subtile is not ready yet, we need to load the tile
                needsLoad = true;
            }
        }

        if (baseTileParams != null && !params.isHighRes()) {
            val generatedTile = getOrGenerateTile(params, baseTileParams)
            if (generatedTile.isLoaded()) {
                cacheTile(generatedTile)
            }
            tileData = generatedTile;
        }

        if (needsLoad) {
            return loadTile(params)
        } else {
            return tileData;
        }
    }

    /**
     * The given listener is called only for an immediately loaded tile whose high-res flag matches
     * the request. Later results go to the listener property instead.
     */
    fun requestTile(params: TileParams, listener: TileListener) {
        val tileData = resolveTile(params)
        if (tileData != null
            && tileData.isLoaded()
            && (params.isHighRes() == tileData.params.isHighRes())
        ) {
            listener.onTileLoaded(tileData);
        }
    }

    companion object TileKey {

        /**
         * Combines tile x, y, zoom and the string form of timeMoment. For example, x 3, y 5, zoom
         * 7 and time 1200 give "3_5_7_1200".
         */
        private fun buildKey(params: TileParams) : String {
            val timeMoment = params.timeMoment.toString()
            return params.tileX.toString() +
                    "_" +
                    params.tileY.toString() +
                    "_" +
                    params.zoom.toString() +
                    "_" +
                    timeMoment
        }
    }
}
