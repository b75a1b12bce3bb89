package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.List;

/**
 * A street or an avenue of a street life's map, in landscape coordinates once the map is scaled:
 * x1..x2 across and z1..z2 in depth, z1 the near end. It knows the intersections it meets, the
 * points of interest along it and the actors now on it.
 */
public class Road {
	public String id;
	public float x1;
	public float x2;
	public float z1;
	public float z2;
	public ArrayList<Intersection> intersections = new ArrayList<>();
	public List<StreetLocation> pois;
	protected StreetLife myStreetLife;
	private final ArrayList<Object> myActors = new ArrayList<>();

	public Road(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = z2;
	}

	public void init(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public StreetLife getStreetLife() {
		return myStreetLife;
	}

	public void add(Object actor) {
		if (!myActors.contains(actor)) myActors.add(actor);
	}

	public void remove(Object actor) {
		myActors.remove(actor);
	}

	public ArrayList<Object> getActors() {
		return myActors;
	}

	public float randomiseX() {
		return x1 + (float) Math.random() * (x2 - x1);
	}

	public float randomiseZ() {
		return z2 + (float) Math.random() * (z1 - z2);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + z1 + ", z2=" + z2;
	}
}
