/*
 * Reads and writes the location table, which holds one JSON text per location id. selectAll and
 * selectAllLocations build a Query over every row, ordered by locationId, that is tied to
 * allResults. insert and delete write through the shared driver and then notify both byIdResults
 * and allResults, reached through the owning database's location queries, so registered queries
 * re-run. Both lists are copy-on-write, so a notification walks a snapshot while queries register.
 */
package app.database;

import java.util.List;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.TransacterImpl;
import com.squareup.sqldelight.db.SqlDriver;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.landscape.Location2;
import app.landscape.LocationQueries;

final class LocationQueriesImpl extends TransacterImpl implements LocationQueries {
    private final AppDatabaseImpl database;

    private final SqlDriver driver;

    /**
     * allResults is the list that selectAllLocations hands to each Query it builds.
     */
    private final List<Query<?>> byIdResults;

    private final List<Query<?>> allResults;

    /**
     * Static accessor that the local notification classes use to reach the owning database.
     */
    public static final AppDatabaseImpl getDatabase(LocationQueriesImpl queries) {
        return queries.database;
    }

    @Override
    public Query<Location2> selectAll() {
        return selectAllLocations(LocationFactory.INSTANCE);
    }

    @Override
    public void insert(final String locationId, final String json) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        Intrinsics.checkNotNullParameter(json, "json");
        // INSERT OR REPLACE makes this an upsert: a second insert with the same locationId
        // replaces that row's json instead of failing on the primary key. The same number is given
        // to notifyQueries below.
        driver.execute(736958039, "INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)", 2, new LocationInsertBinder(locationId, json));
        
        // Queries to notify after the change
        final class RefreshLocationResults extends Lambda<List<? extends Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends Query<?>>> {
            @Override
            public final List<Query<?>> invoke() {
                return kotlin.collections.CollectionsKt.plus(getDatabase(LocationQueriesImpl.this).getLocationQueries().getByIdResults(), getDatabase(LocationQueriesImpl.this).getLocationQueries().getAllResults());
            }

            RefreshLocationResults() {
                super(0);
            }
        }
        // Runs after execute, so re-run queries see the written row; the lists are gathered only
        // when the notification function is invoked, not here.
        notifyQueries(736958039, new RefreshLocationResults());
    }

    @Override
    public void delete(final String locationId) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        // An id with no matching row deletes nothing, yet listeners are still notified.
        driver.execute(585292105, "DELETE FROM location WHERE locationId = ?", 1, new LocationDeleteBinder(locationId));
        
        // Queries to notify after the change
        final class RefreshLocationResults extends Lambda<List<? extends Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends Query<?>>> {
            @Override
            public final List<Query<?>> invoke() {
                return kotlin.collections.CollectionsKt.plus(getDatabase(LocationQueriesImpl.this).getLocationQueries().getByIdResults(), getDatabase(LocationQueriesImpl.this).getLocationQueries().getAllResults());
            }

            RefreshLocationResults() {
                super(0);
            }
        }
        notifyQueries(585292105, new RefreshLocationResults());
    }

    /**
     * The mapper receives locationId and json in column order; each call builds a new Query
     * sharing allResults, so any insert or delete re-runs it.
     */
    public <T> Query<T> selectAllLocations(Function2<? super String, ? super String, ? extends T> mapper) {
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        return com.squareup.sqldelight.QueryKt.Query(671383049, this.allResults, this.driver, "Location.sq", "getAll", "SELECT *\nFROM location\nORDER BY locationId", new LocationMapper(mapper));
    }

    public final List<Query<?>> getAllResults() {
        return this.allResults;
    }

    public final List<Query<?>> getByIdResults() {
        return this.byIdResults;
    }

    public LocationQueriesImpl(AppDatabaseImpl database, SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(database, "database");
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.byIdResults = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
        this.allResults = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
    }
}
