/*
 * Lets a caller ask whether a point lies on an object.
 */
package yo.lib.gl.stage;

public interface IHitPointChecker {
    boolean hitTestPoint(float x, float y);
}
