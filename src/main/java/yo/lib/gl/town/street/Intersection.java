package yo.lib.gl.town.street;

/**
 * Where a street (by its index among the streets) meets an avenue (by its index among the
 * avenues).
 */
public class Intersection {
	public final int streetIndex;
	public final int avenueIndex;
	public Street street;
	public Avenue avenue;

	public Intersection(int streetIndex, int avenueIndex) {
		this.streetIndex = streetIndex;
		this.avenueIndex = avenueIndex;
	}
}
