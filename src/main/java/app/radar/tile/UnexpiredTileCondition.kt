/*
 * Condition for removeWithCondition that matches tiles whose isLoaded() returns false, so those
 * get evicted.
 */
package app.radar.tile

import app.tile.repository.TileCacheImpl
import app.tile.repository.TileData

class UnexpiredTileCondition internal constructor() : TileCacheImpl.TileCondition {
    override fun matches(tileData: TileData): Boolean {
        return !tileData.isLoaded()
    }
}
