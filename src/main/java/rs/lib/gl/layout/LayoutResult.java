package rs.lib.gl.layout;

/**
 * Return value of layout algorithm
 */

public class LayoutResult {
	/**
	 * Outer size after min, max and target limits; the content fields hold the unclamped extent.
	 */
	public float width;
	public float height;
	public float contentWidth;
	public float contentHeight;
}
