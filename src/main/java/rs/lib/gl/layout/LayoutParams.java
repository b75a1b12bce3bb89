/*
 * Layout input: the origin, a fixed size where NaN means fit content, and min/max clamps on that
 * fitted size.
 */
package rs.lib.gl.layout;

@SuppressWarnings("WeakerAccess")
public class LayoutParams {
	public float x = 0;
	public float y = 0;
	public float width = Float.NaN;
	public float height = Float.NaN;
	public float minWidth = 0;
	public float minHeight = 0;
	public float maxWidth = Float.POSITIVE_INFINITY;
	public float maxHeight = Float.POSITIVE_INFINITY;
}
