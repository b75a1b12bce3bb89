/*
 * Keeps rows of landscape_group, each pairing a group id and a showcase id with server and local
 * JSON text, and reads them all back. insert and clear each run one statement on the driver and
 * then call notifyQueries with a provider that returns the query list of the database's
 * LandscapeGroupQueries. That is the same list where selectAllWith registers its queries.
 * LandscapeGroupMapper reads five cursor columns, a leading row id plus the four inserted values,
 * and passes them to the caller's five-argument function. LandscapeGroupCreator is the default
 * function and builds LandscapeGroup.
 */
package app.database;

import java.util.List;

import app.landscape.LandscapeGroup;
import app.landscape.LandscapeGroupQueries;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Query holder for landscape_group. clear() works on the landscape_group table and hands on
 * this class's own query list.
 */
final class LandscapeGroupQueriesImpl extends com.squareup.sqldelight.TransacterImpl implements LandscapeGroupQueries {
    private final AppDatabaseImpl database;
    private final com.squareup.sqldelight.db.SqlDriver driver;
    /**
     * Registry of this table's observed queries. selectAllWith registers here, and both clear and
     * insert notify this list, through QueryListProvider.
     */
    private final List<com.squareup.sqldelight.Query<?>> queryList;

    /**
     * Snapshot of one insert's values, bound in INSERT column order: the two ids as longs at
     * positions 1 and 2, then the two JSON strings at 3 and 4. The ids are primitives, so no null
     * can reach those placeholders.
     */
    static final class LandscapeGroupInsertBinder extends Lambda implements Function1 {
        final long groupId;
        final String localJson;
        final String serverJson;
        final long showcaseId;

        LandscapeGroupInsertBinder(long groupId, long showcaseId, String serverJson, String localJson) {
            super(1);
            this.groupId = groupId;
            this.showcaseId = showcaseId;
            this.serverJson = serverJson;
            this.localJson = localJson;
        }

        public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
            Intrinsics.checkNotNullParameter(statement, "$receiver");
            statement.bindLong(1, this.groupId);
            statement.bindLong(2, this.showcaseId);
            statement.bindString(3, this.serverJson);
            statement.bindString(4, this.localJson);
        }

        @Override
        public Object invoke(Object statement) {
            bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
            return Unit.INSTANCE;
        }
    }

    /**
     * The driver goes to TransacterImpl for transactions and notifications and is also kept here
     * for execute. The query list starts empty.
     */
    public LandscapeGroupQueriesImpl(AppDatabaseImpl database, com.squareup.sqldelight.db.SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(database, "database");
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
    }

    @Override
    public com.squareup.sqldelight.Query<LandscapeGroup> selectAll() {
        // Passes LandscapeGroupCreator.INSTANCE, so each row becomes a LandscapeGroup with the row
        // id first.
        return selectAllWith(LandscapeGroupQueriesImpl.LandscapeGroupCreator.INSTANCE);
    }

    /**
     * Removes every row in one statement. On an already empty table the statement changes nothing,
     * yet the registered queries are still notified, because notifyQueries is called
     * unconditionally.
     */
    @Override
    public void clear() {
        // Default-argument form of the driver's execute call, without a parameter binder
        this.driver.execute(-49389719, "DELETE FROM landscape_group", 0, null);
        // The list comes from getLandscapeGroupQueries(), because that is the table the DELETE
        // touches.
        notifyQueries(-49389719, new QueryListProvider());
    }

    @Override
    public void insert(long group_id, long showcase_id, String serverJson, String localJson) {
        // Only the strings need checks, because the two ids are primitive longs.
        Intrinsics.checkNotNullParameter(serverJson, "server_json");
        Intrinsics.checkNotNullParameter(localJson, "local_json");
        // Four placeholders, filled by the binder in column order. OR REPLACE turns a uniqueness
        // conflict into a replacement of the existing row instead of an error.
        this.driver.execute(-148641754, "INSERT OR REPLACE INTO landscape_group(\n    group_id,\n    showcase_id,\n    server_json,\n    local_json\n) VALUES(\n    ?,?,?,?\n)", 4, new LandscapeGroupInsertBinder(group_id, showcase_id, serverJson, localJson));
        // Same identifier as the execute above, and the same provider clear uses, so both writes
        // reach the same queries.
        notifyQueries(-148641754, new QueryListProvider());
    }

    public <T> com.squareup.sqldelight.Query<T> selectAllWith(Function5<? super Long, ? super Long, ? super Long, ? super String, ? super String, ? extends T> mapper) {
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        // Registered in queryList, the list that both writes notify. The mapper reads columns by
        // position and expects the five columns of SELECT * in table order.
        return com.squareup.sqldelight.QueryKt.Query(-214216744, queryList, driver, "LandscapeGroup.sq", "getAll", "SELECT * FROM landscape_group ORDER BY 'id'", new LandscapeGroupMapper(mapper));
    }

    public final List<com.squareup.sqldelight.Query<?>> getQueryList() {
        return this.queryList;
    }

    /**
     * Returns the results list of the database's landscape showcase queries. That is a different
     * registry from the one QueryListProvider returns.
     */
    private final class ShowcaseQueryListProvider extends Lambda<List<? extends com.squareup.sqldelight.Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends com.squareup.sqldelight.Query<?>>> {
        ShowcaseQueryListProvider() {
            super(0);
        }

        @Override
        public final List<com.squareup.sqldelight.Query<?>> invoke() {
            return getDatabase(LandscapeGroupQueriesImpl.this).getLandscapeShowcaseQueries().getResults();
        }
    }

    private final class QueryListProvider extends Lambda<List<? extends com.squareup.sqldelight.Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends com.squareup.sqldelight.Query<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<com.squareup.sqldelight.Query<?>> invoke() {
            // Looked up through the database at notification time, giving the list where this
            // holder's selectAllWith queries register.
            return getDatabase(LandscapeGroupQueriesImpl.this).getLandscapeGroupQueries().getQueryList();
        }
    }

    /**
     * Reads five columns while the insert binder writes four, because SELECT * also returns the
     * leading row id column that the INSERT column list leaves out.
     */
    static final class LandscapeGroupMapper extends Lambda implements Function1 {
        final Function5 mapper;

        LandscapeGroupMapper(Function5 mapper) {
            super(1);
            this.mapper = mapper;
        }

        /**
         * Positions 0 to 2 are read as longs (row id, group_id, showcase_id) and positions 3 and 4
         * as strings. Every value goes through Intrinsics.checkNotNull first.
         */
        public final Object invoke(com.squareup.sqldelight.db.SqlCursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            Long row_id = cursor.getLong(0);
            Intrinsics.checkNotNull(row_id);
            Long group_id = cursor.getLong(1);
            Intrinsics.checkNotNull(group_id);
            Long showcase_id = cursor.getLong(2);
            Intrinsics.checkNotNull(showcase_id);
            String serverJson = cursor.getString(3);
            Intrinsics.checkNotNull(serverJson);
            String localJson = cursor.getString(4);
            Intrinsics.checkNotNull(localJson);
            // The values stay boxed on the way to the mapper. LandscapeGroupCreator unboxes them
            // before building the row object.
            return mapper.invoke(row_id, group_id, showcase_id, serverJson, localJson);
        }

        @Override
        public Object invoke(Object cursor) {
            return invoke((com.squareup.sqldelight.db.SqlCursor) cursor);
        }
    }

    static final class LandscapeGroupCreator extends Lambda implements Function5 {
        public static final LandscapeGroupCreator INSTANCE = new LandscapeGroupCreator();

        LandscapeGroupCreator() {
            // The arity is 5 to match the mapper selectAllWith takes and LandscapeGroup's constructor. Each Long is
            // unboxed with longValue() before create is called.
            super(5);
        }

        /**
         * Typed factory. The row id comes first, matching cursor position 0, so LandscapeGroup
         * receives (row id, group id, showcase id, server JSON, local JSON).
         */
        public final LandscapeGroup create(long row_id, long group_id, long showcase_id, String serverJson, String localJson) {
            Intrinsics.checkNotNullParameter(serverJson, "server_json");
            Intrinsics.checkNotNullParameter(localJson, "local_json");
            return new LandscapeGroup(row_id, group_id, showcase_id, serverJson, localJson);
        }

        @Override
        public Object invoke(Object rowId, Object groupId, Object showcaseId, Object serverJson, Object localJson) {
            // Each id is cast through Number and unboxed with longValue(), so any boxed numeric
            // type the mapper passes is accepted. The strings are cast as they are.
            return create(((Number) rowId).longValue(), ((Number) groupId).longValue(), ((Number) showcaseId).longValue(), (String) serverJson, (String) localJson);
        }
    }

    // Accessor used by the change-notification callbacks.
    public static final AppDatabaseImpl getDatabase(LandscapeGroupQueriesImpl queries) {
        return queries.database;
    }
}
