package app.database;

import java.util.List;

import c.d.a.a;
import c.d.a.f_2;
import c.d.a.l.b_2;
import kotlin.z.c.t;
import kotlin.z.d.q;
import kotlin.z.d.r;

import app.landscape.LandscapeShowcase;
import app.landscape.LandscapeShowcaseQueries;

/**
 * Each write notifies listeners registered on queries built from showcaseResults, so every query
 * that reads landscape_showcase must be created with that list.
 */
final class ShowcaseQueriesImpl extends f_2 implements LandscapeShowcaseQueries {
    private final AppDatabaseImpl database;

    private final b_2 driver;

    private final List<a<?>> showcaseResults;
    public ShowcaseQueriesImpl(AppDatabaseImpl database, b_2 driver) {
        super(driver);
        q.f(database, "database");
        q.f(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.showcaseResults = c.d.a.m.b_2.a();
    }

    public static final AppDatabaseImpl getDatabase(ShowcaseQueriesImpl queries) {
        return queries.database;
    }

    @Override
    public void clear() {
        // Deletes every showcase row; the same identifier is passed to the notification call below
        // so the change is reported under this statement.
        b_2.a.a(driver, 1341037563, "DELETE FROM landscape_showcase", 0, null, 8, null);
        
        // Queries to notify after the change
        final class RefreshShowcaseResults extends r<List<? extends a<?>>> implements kotlin.z.c.a<List<? extends a<?>>> {
            @Override
            public final List<a<?>> invoke() {
                // Goes through the database's own showcase queries rather than this field, so
                // whatever instance the database exposes is the one refreshed.
                return getDatabase(ShowcaseQueriesImpl.this).getLandscapeShowcaseQueries().getResults();
            }

            RefreshShowcaseResults() {
                super(0);
            }
        }
        o(1341037563, new RefreshShowcaseResults());
    }

    @Override
    public a<LandscapeShowcase> getShowcase() {
        return selectShowcase(ShowcaseFactory.INSTANCE);
    }

    @Override
    public void insert(final long id, final String timestamp, final long groupCount, final long isFirstLoad, final long versionCheckTimestamp, final String serverJson) {
        q.f(timestamp, "timestamp");
        // INSERT OR REPLACE overwrites an existing row with the same id, so calling this twice
        // with one id leaves a single row holding the second call's values.
        driver.a0(-1631238956, "INSERT OR REPLACE INTO landscape_showcase(\n    id,\n    timestamp,\n    group_count,\n    is_first_load,\n    version_check_timestamp,\n    server_json\n) VALUES(\n    ?,?,?,?,?,?\n)", 6, new ShowcaseBinder(id, timestamp, groupCount, isFirstLoad, versionCheckTimestamp, serverJson));
        
        // Queries to notify after the change
        final class RefreshShowcaseResults extends r<List<? extends a<?>>> implements kotlin.z.c.a<List<? extends a<?>>> {
            @Override
            public final List<a<?>> invoke() {
                return getDatabase(ShowcaseQueriesImpl.this).getLandscapeShowcaseQueries().getResults();
            }

            RefreshShowcaseResults() {
                super(0);
            }
        }
        // Runs after the statement executes, so listeners re-query and see the new row.
        o(-1631238956, new RefreshShowcaseResults());
    }

    public final List<a<?>> getResults() {
        return this.showcaseResults;
    }

    public <T> a<T> selectShowcase(t<? super Long, ? super String, ? super Long, ? super Long, ? super Long, ? super String, ? extends T> mapper) {
        q.f(mapper, "mapper");
        // The ORDER BY uses a quoted string literal, not the id column, so the order is constant
        // and LIMIT 1 returns whichever row SQLite yields first.
        return c.d.a.b_2.a(-1158781976, this.showcaseResults, this.driver, "LandscapeShowcase.sq", "getShowcase", "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1", new ShowcaseCursorMapper(mapper));
    }
}
