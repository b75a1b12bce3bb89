/*
 * Reads and writes the landscape_showcase table. getShowcase and selectShowcase build a Query that
 * returns at most one row and is tied to showcaseResults. clear and insert write through the
 * shared driver and then notify that same list, reached through the owning database, so registered
 * queries re-run. insert is keyed on id, so writing the same id again replaces the stored row.
 */
package app.database;

import java.util.List;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.TransacterImpl;
import com.squareup.sqldelight.db.SqlDriver;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.landscape.LandscapeShowcase;
import app.landscape.LandscapeShowcaseQueries;

final class ShowcaseQueriesImpl extends TransacterImpl implements LandscapeShowcaseQueries {
    private final AppDatabaseImpl database;

    private final SqlDriver driver;

    /**
     * Copy-on-write list of Query objects notified after each write; selectShowcase hands it to
     * every Query it builds.
     */
    private final List<Query<?>> showcaseResults;
    public ShowcaseQueriesImpl(AppDatabaseImpl database, SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(database, "database");
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.showcaseResults = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
    }

    public static final AppDatabaseImpl getDatabase(ShowcaseQueriesImpl queries) {
        return queries.database;
    }

    @Override
    public void clear() {
        // Removes every showcase row; listeners are notified even when the table was already
        // empty.
        driver.execute(1341037563, "DELETE FROM landscape_showcase", 0, null);
        
        // Queries to notify after the change
        final class RefreshShowcaseResults extends Lambda<List<? extends Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends Query<?>>> {
            @Override
            public final List<Query<?>> invoke() {
                return getDatabase(ShowcaseQueriesImpl.this).getLandscapeShowcaseQueries().getResults();
            }

            RefreshShowcaseResults() {
                super(0);
            }
        }
        notifyQueries(1341037563, new RefreshShowcaseResults());
    }

    @Override
    public Query<LandscapeShowcase> getShowcase() {
        return selectShowcase(ShowcaseFactory.INSTANCE);
    }

    @Override
    public void insert(final long id, final String timestamp, final long groupCount, final long isFirstLoad, final long versionCheckTimestamp, final String serverJson) {
        // Only timestamp is checked; serverJson may be null and goes to the nullable server_json
        // column.
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        // INSERT OR REPLACE replaces an existing row with the same id as a whole, so a null
        // serverJson clears any earlier value.
        driver.execute(-1631238956, "INSERT OR REPLACE INTO landscape_showcase(\n    id,\n    timestamp,\n    group_count,\n    is_first_load,\n    version_check_timestamp,\n    server_json\n) VALUES(\n    ?,?,?,?,?,?\n)", 6, new ShowcaseBinder(id, timestamp, groupCount, isFirstLoad, versionCheckTimestamp, serverJson));
        
        // Queries to notify after the change
        final class RefreshShowcaseResults extends Lambda<List<? extends Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends Query<?>>> {
            @Override
            public final List<Query<?>> invoke() {
                return getDatabase(ShowcaseQueriesImpl.this).getLandscapeShowcaseQueries().getResults();
            }

            RefreshShowcaseResults() {
                super(0);
            }
        }
        // Notification comes after execute, so re-run queries see the new row.
        notifyQueries(-1631238956, new RefreshShowcaseResults());
    }

    public final List<Query<?>> getResults() {
        return this.showcaseResults;
    }

    /**
     * The mapper gets id, timestamp, group_count, is_first_load, version_check_timestamp and
     * server_json in table column order. With LIMIT 1, an empty table yields no row and a table
     * with several rows still yields only one.
     */
    public <T> Query<T> selectShowcase(Function6<? super Long, ? super String, ? super Long, ? super Long, ? super Long, ? super String, ? extends T> mapper) {
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        return com.squareup.sqldelight.QueryKt.Query(-1158781976, this.showcaseResults, this.driver, "LandscapeShowcase.sq", "getShowcase", "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1", new ShowcaseCursorMapper(mapper));
    }
}
