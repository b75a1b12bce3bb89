package yo.lib.gl.town.street;

/**
 * A step of a route search: the road reached, where it was entered (x on a street, z on an
 * avenue), the walked distance so far and the step it came from.
 */
public class StreetPathNode {
	public final StreetPathNode parent;
	public Road road;
	public float position;
	public float distance;

	public StreetPathNode(StreetPathNode parent) {
		this.parent = parent;
	}
}
