/*
 * Turns a location row's id and json into a Location2. selectAll passes the one shared INSTANCE as
 * its mapper, and a null in either argument throws before construction.
 */
package app.database;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.landscape.Location2;

final class LocationFactory extends Lambda<Location2> implements Function2<String, String, Location2> {
    public static final LocationFactory INSTANCE = new LocationFactory();

    LocationFactory() {
        super(2);
    }

    @Override
    public final Location2 invoke(String locationId, String json) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        Intrinsics.checkNotNullParameter(json, "json");
        return new Location2(locationId, json);
    }
}
