/*
 * Source of raw tile image bytes for an overlay, keyed by the three integers x, y and z.
 */
package rs.lib.mp.map.overlay;

public interface TileProvider2 {
    byte[] getTile(int x, int y, int z);
}
