/*
 * Finds the landscapes linked to a location that are not yet flagged as notified, and flags them.
 * Both methods resolve the location by id and map each landscape short id through the codec to a
 * landscape info. They skip entries that are unknown or already notified. The first method returns
 * the remaining short ids; the second sets and applies the flag on each of them, then applies the
 * whole collection.
 */
package yo.lib.model

import storage.res.landscape.remote.paths.ShortIdCodec
import rs.lib.mp.PlatformUtils
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection

object LocationLandscapeUtil {
    @JvmStatic
    fun findLandscapesToNotifyAbout(localId: String?): Array<String> {
        PlatformUtils.getSharedFactory().prepare()
        // A null id, or a location with no landscapes, gives an empty array.
        if (localId == null) return emptyArray()

        val info = LocationInfoCollection.get(localId).hasCity()
        val landscapeInfos = info.landscapes
        if (landscapeInfos.isNullOrEmpty()) return emptyArray()

        val menu = ArrayList<String>()
        for (entry in landscapeInfos) {
            // An entry without a short id aborts the whole call with IllegalStateException rather
            // than being skipped.
            val shortId = entry.shortId ?: throw IllegalStateException("Required value was null.")

            val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.get(ShortIdCodec.toLandscapeId(shortId))

            if (landscapeInfo == null || landscapeInfo.isNotified) {
                continue
            }
            menu.add(shortId)
        }
        return menu.toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(localId: String?) {
        PlatformUtils.getSharedFactory().prepare()
        if (localId == null) return

        val info = LocationInfoCollection.get(localId).hasCity()
        val landscapeInfos = info.landscapes
        if (landscapeInfos.isNullOrEmpty()) return

        for (entry in landscapeInfos) {
            val shortId = entry.shortId ?: throw IllegalStateException("Required value was null.")

            val landscapeInfo: LandscapeInfo? = LandscapeInfoCollection.get(ShortIdCodec.toLandscapeId(shortId))

            if (landscapeInfo == null || landscapeInfo.isNotified) {
                continue
            }

            landscapeInfo.isNotified = true
            landscapeInfo.apply()

        }
        // The collection is applied even when no entry changed.
        LandscapeInfoCollection.apply()
    }
}
