package app.database;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.landscape.Location2;

/**
 * Default mapper used by selectAll; arity 2 matches the two columns of the location table.
 */
<<<<<<< HEAD
final class LocationFactory extends r<Location2> implements p<String, String, Location2> {
=======
final class LocationFactory extends Lambda<Location> implements Function2<String, String, Location> {
>>>>>>> scramble
    public static final LocationFactory INSTANCE = new LocationFactory();

    LocationFactory() {
        super(2);
    }

    @Override
<<<<<<< HEAD
    public final Location2 invoke(String locationId, String json) {
        q.f(locationId, "locationId");
        q.f(json, "json");
        return new Location2(locationId, json);
=======
    public final Location invoke(String locationId, String json) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        Intrinsics.checkNotNullParameter(json, "json");
        return new Location(locationId, json);
>>>>>>> scramble
    }
}
