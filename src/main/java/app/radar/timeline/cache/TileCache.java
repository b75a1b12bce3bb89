/*
 * Serves map tiles as byte arrays keyed by x, y and z. Each missing tile is made once through
 * TileImages.createDebugTile and the stored bytes are returned until clear empties the cache.
 */
package app.radar.timeline.cache;

import k.b.a.f.image.TileImages;
import rs.lib.mp.v.SafeMap;
import rs.lib.mp.map.overlay.TileProvider2;

public final class TileCache implements TileProvider2 {
    public static final TileCache.TileKey keyFactory = new TileCache.TileKey();
    private final SafeMap<String, byte[]> cache = new SafeMap<>();

    public final void clear() {
        this.cache.clear();
    }

    @Override
    public byte[] getTile(int x, int y, int z) {
        // The key joins the three numbers with ", ", so 3, 5, 7 gives "3, 5, 7".
        String key = TileCache.TileKey.makeKey(keyFactory, x, y, z);
        byte[] tile = this.cache.get(key);
        if (tile == null) {
            tile = TileImages.INSTANCE.createDebugTile(x, y, z);
            this.cache.put(key, tile);
        }

        return tile;
    }

    public static final class TileKey {
        private TileKey() {
        }

        public static final String makeKey(TileKey factory, int x, int y, int z) {
            return factory.format(x, y, z);
        }

        private final String format(int x, int y, int z) {
            return x + ", " + y + ", " + z;
        }
    }
}
