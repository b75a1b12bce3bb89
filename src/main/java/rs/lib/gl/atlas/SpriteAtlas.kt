/*
 * Looks up named rectangles within one shared texture and wraps them as frames or named sprites.
 * Every lookup goes through createTextureRegion, which builds a new TextureFrame from the region
 * map on each call. When Flags.extraFlag is set, a missing name throws instead of giving null.
 * Prefix queries collect the matching names and sort them case-insensitively before building
 * frames in that order.
 */
package rs.lib.gl.atlas

import app.gl.Texture
import app.gl.TextureFrame
import app.gl.TextureSprite
import rs.lib.mp.Flags
import rs.lib.mp.display.Rect2

class SpriteAtlas(
    val texture: Texture,
    private val regions: Map<String, Rect2>
) {
    fun getRegion(name: String): TextureSprite {
        // checkNotNull throws IllegalStateException when the name is missing.
        return checkNotNull(findRegion(name))
    }

    fun findRegion(name: String): TextureSprite? {
        val region = createTextureRegion(name)
        if (region != null) {
            val image = TextureSprite(region)
            image.name = name
            return image
        }
        return null
    }

    fun createTextureRegion(name: String): TextureFrame? {
        var region = regions[name]
        if (region == null) {
            if (Flags.extraFlag) {
                throw RuntimeException("BETA, region not found, name=${name}")
            }
            return null
        }
        return TextureFrame(texture, region)
    }

    fun getRegions(s: String): Array<TextureFrame> {
        return collectRegions(s)
    }

    /**
     * A passed-in list is appended to, but the method returns a new array copied from it.
     */
    fun collectRegions(prefix: String = "", list: ArrayList<TextureFrame>? = null): Array<TextureFrame> {
        val result = list ?: ArrayList<TextureFrame>()
        var names = listRegionNames(prefix)
        for (name in names) {
            val textureRegion = createTextureRegion(name)
            if (textureRegion != null) {
                result.add(textureRegion)
            }
        }
        return result.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    fun listRegionNames(prefix: String): ArrayList<String> {
        var list = ArrayList<String>()
        for (s2 in regions.keys) {
            // indexOf == 0 means the name starts with the prefix.
            if (s2.indexOf(prefix) == 0) {
                list.add(s2)
            }
        }
        list.sortWith(NameComparator)
        return list
    }

    fun getRegionInfo(name: String): Rect2? {
        return regions[name]
    }

    /**
     * Nulls sort first. Otherwise names compare letter by letter, ignoring case, so "frame10"
     * sorts before "frame2".
     */
    private object NameComparator : Comparator<String?> {
        override fun compare(s: String?, s1: String?): Int {
            when {
                s == null && s1 == null -> return 0
                s == null -> return -1
                s1 == null -> return 1
                else -> return s.compareTo(s1, true)
            }
        }
    }
}
