/*
 * Holds tile data in one process-wide map keyed by a string built from each tile's parameters, and
 * clears the whole map once a keep time has passed since an init time. setKeepTime should run
 * before setInitTime, which compares a new init time against keepTime to decide whether the
 * current window still holds. clearWhenExpired then clears at once or arms a MinuteTimer whose
 * tick clears the map and cancels the timer.
 */
package app.tile.repository

import app.radar.log.RadarLog
import app.radar.tile.TileParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rs.lib.mp.PlatformUtils
import rs.lib.mp.time.MinuteTimer
import rs.lib.mp.v.SafeMap
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener

object TileCacheImpl : TileSource {
    private var clearTimer: MinuteTimer? = null
    private var initTime: Long = 0
    private var keepTime: Long = 0
    private val clearListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            clearAndCancelTimer()
        }
    }

    internal val cache = SafeMap<String, TileData>()

    // Key made of tile coordinates, zoom, time and api
    @JvmStatic
    fun buildKey(tileParams: TileParams): String {
        // For tile (3, 5) at zoom 7, the key reads "3_5_7_" followed by the time moment's string
        // form, the source index and the api index, so params differing in any field get separate
        // entries.
        return "${tileParams.tileX}_${tileParams.tileY}_${tileParams.zoom}_${tileParams.timeMoment}_${tileParams.api.source.index}_${tileParams.api.index}"
    }

    override fun getTile(params: TileParams): TileData? {
        return cache.get(buildKey(params))
    }

    override fun putTile(tileData: TileData) {
        cache.put(buildKey(tileData.params), tileData)
    }

    override fun evictTile(tileParams: TileParams) {
        cache.remove(buildKey(tileParams))
    }

    fun cancelClear() {
        RadarLog.debug("TileCacheImpl", "cancelClear")
        val timer = clearTimer
        if (timer != null) {
            RadarLog.debug("TileCacheImpl", "cancelClear: stopping timer")
            timer.stop()
            timer.onTick.removeListener(clearListener)
            clearTimer = null
        }
    }

    fun clearAndCancelTimer() {
        val cache = this.cache
        RadarLog.debug("TileCacheImpl", "clearCacheAndCancelTimer: items=${cache.size()}")
        cancelClear()
        cache.clear()
    }

    fun clearWhenExpired() {
        var keepTime = this.keepTime
        val elapsed = PlatformUtils.currentTimeMillis() - initTime
        // Delay is the time left in the window: with keepTime 600000 and elapsed 200000 it is
        // 400000, so the timer runs 400 s; if elapsed is 0 or less, the full keepTime is kept.
        val delay = keepTime - elapsed
        if (delay <= 0) {
            RadarLog.debug("TileCacheImpl", "clearWhenExpired: clearing now ...")
            clearAndCancelTimer()
            return
        }
        if (elapsed > 0) keepTime = delay
        RadarLog.debug("TileCacheImpl", "clearWhenExpired: clear after ${keepTime / 1000} sec")
        val timer = MinuteTimer(keepTime, 1)
        clearTimer = timer
        if (timer != null) {
            val tickEvent = timer.onTick
            tickEvent.addListener(clearListener)
            timer.start()
        }
    }

    fun getInitTime(): Long {
        return initTime
    }

    fun size(): Int {
        return cache.size()
    }

    fun removeWithCondition(condition: TileCacheImpl.TileCondition) {
        // Keys are copied first so the loop walks a snapshot while evictTile removes entries; the
        // launch returns at once, so matches may still be present when this method returns.
        val keys = HashSet<String>(cache.getKeys())
        if (keys.isEmpty()) return
        GlobalScope.launch(Dispatchers.Default) {
            var i = 0
            for (key in keys) {
                // An entry may have gone since the snapshot, so a null lookup is skipped.
                val tileData = cache.get(key)
                if (tileData != null && condition.matches(tileData)) {
                    evictTile(tileData.params)
                    i++
                }
            }
            RadarLog.info("TileCacheImpl", "removed " + i + " items")
        }
    }

    fun setInitTime(initTimeMillis: Long) {
        RadarLog.debug("TileCacheImpl", "setInitTime: initTime=${initTimeMillis}, prev=${initTime}")
        val prev = initTime
        if (prev != 0L) {
            // With prev 1000, keepTime 600000 and a new value of 300000, the difference is 299000,
            // so the old initTime and cache are kept; a first call, with initTime 0, just stores
            // the value.
            val isCacheValid = initTimeMillis - prev < keepTime
            RadarLog.debug("TileCacheImpl", "setInitTime: cache valid=$isCacheValid")
            if (isCacheValid) return
            clearAndCancelTimer()
        }
        initTime = initTimeMillis
    }

    fun setKeepTime(keepTime: Long) {
        RadarLog.debug("TileCacheImpl", "setTileCacheKeepTime: ${keepTime / 1000}")
        this.keepTime = keepTime
    }

    interface TileCondition {
        fun matches(tileData: TileData): Boolean
    }


}
