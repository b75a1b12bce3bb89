package rs.lib.gl.surface;

/**
 * Hears of a GL surface; its holder keeps one per view.
 */
public interface SurfaceListener {
}
