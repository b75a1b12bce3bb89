package app.database;

import java.util.List;

import c.d.a.a;
import c.d.a.f_2;
import c.d.a.l.b_2;
import kotlin.z.c.p;
import kotlin.z.d.q;
import kotlin.z.d.r;

import app.landscape.Location2;
import app.landscape.LocationQueries;

/**
 * Insert and delete notify both result lists, so a query on the location table must register on
 * one of them to see changes.
 */
final class LocationQueriesImpl extends f_2 implements LocationQueries {
    private final AppDatabaseImpl database;

    private final b_2 driver;

    private final List<a<?>> byIdResults;

    private final List<a<?>> allResults;

    public static final AppDatabaseImpl getDatabase(LocationQueriesImpl queries) {
        return queries.database;
    }

    @Override
    public a<Location2> selectAll() {
        return selectAllLocations(LocationFactory.INSTANCE);
    }

    @Override
    public void insert(final String locationId, final String json) {
        q.f(locationId, "locationId");
        q.f(json, "json");
        // Replaces the json for an existing locationId, because locationId is the primary key.
        driver.a0(736958039, "INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)", 2, new LocationInsertBinder(locationId, json));
        
        // Queries to notify after the change
        final class RefreshLocationResults extends r<List<? extends a<?>>> implements kotlin.z.c.a<List<? extends a<?>>> {
            @Override
            public final List<a<?>> invoke() {
                // Concatenates both lists so listeners of the by-id and all-locations queries are
                // refreshed together.
                return kotlin.v.l_2.E(getDatabase(LocationQueriesImpl.this).getLocationQueries().getByIdResults(), getDatabase(LocationQueriesImpl.this).getLocationQueries().getAllResults());
            }

            RefreshLocationResults() {
                super(0);
            }
        }
        o(736958039, new RefreshLocationResults());
    }

    @Override
    public void delete(final String locationId) {
        q.f(locationId, "locationId");
        // Deleting an id that has no row changes nothing, but listeners are still notified.
        driver.a0(585292105, "DELETE FROM location WHERE locationId = ?", 1, new LocationDeleteBinder(locationId));
        
        // Queries to notify after the change
        final class RefreshLocationResults extends r<List<? extends a<?>>> implements kotlin.z.c.a<List<? extends a<?>>> {
            @Override
            public final List<a<?>> invoke() {
                return kotlin.v.l_2.E(getDatabase(LocationQueriesImpl.this).getLocationQueries().getByIdResults(), getDatabase(LocationQueriesImpl.this).getLocationQueries().getAllResults());
            }

            RefreshLocationResults() {
                super(0);
            }
        }
        o(585292105, new RefreshLocationResults());
    }

    public <T> a<T> selectAllLocations(p<? super String, ? super String, ? extends T> mapper) {
        q.f(mapper, "mapper");
        // Results are ordered by locationId, so the list order is stable across reloads.
        return c.d.a.b_2.a(671383049, this.allResults, this.driver, "Location.sq", "getAll", "SELECT *\nFROM location\nORDER BY locationId", new LocationMapper(mapper));
    }

    public final List<a<?>> getAllResults() {
        return this.allResults;
    }

    public final List<a<?>> getByIdResults() {
        return this.byIdResults;
    }

    public LocationQueriesImpl(AppDatabaseImpl database, b_2 driver) {
        super(driver);
        q.f(database, "database");
        q.f(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.byIdResults = c.d.a.m.b_2.a();
        this.allResults = c.d.a.m.b_2.a();
    }
}
