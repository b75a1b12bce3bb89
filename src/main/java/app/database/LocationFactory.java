package app.database;

import kotlin.z.c.p;
import kotlin.z.d.q;
import kotlin.z.d.r;

import app.landscape.Location2;

/**
 * Default mapper used by selectAll; arity 2 matches the two columns of the location table.
 */
final class LocationFactory extends r<Location2> implements p<String, String, Location2> {
    public static final LocationFactory INSTANCE = new LocationFactory();

    LocationFactory() {
        super(2);
    }

    @Override
    public final Location2 invoke(String locationId, String json) {
        q.f(locationId, "locationId");
        q.f(json, "json");
        return new Location2(locationId, json);
    }
}
