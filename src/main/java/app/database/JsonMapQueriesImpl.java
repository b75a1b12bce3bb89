/*
 * Stores JSON text under a string id in json_map and reads it back by id. insert binds id and json
 * into an INSERT OR REPLACE and then notifies the queries in the list kept by the database's
 * JsonMapQueries. get builds a JsonMapGetQuery, a Query subclass that remembers the id and binds
 * it each time it executes. JsonMapMapper turns the two columns into the arguments of the caller's
 * mapper, and JsonMapCreator is the default mapper, building JsonMap. Every get query registers in
 * the one list that insert notifies, so an observed lookup is told of every insert, whatever id
 * that insert wrote.
 */
package app.database;

import java.util.List;

import app.landscape.JsonMap;
import app.landscape.JsonMapQueries;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Query holder for json_map. Each write's statement identifier must match the one given to notifyQueries(...)
 * right after it.
 */
final class JsonMapQueriesImpl extends com.squareup.sqldelight.TransacterImpl implements JsonMapQueries {
    private final AppDatabaseImpl database;
    private final com.squareup.sqldelight.db.SqlDriver driver;
    /**
     * Registry shared by all JsonMapGetQuery instances from this holder. A query joins it when it
     * gains a listener, and insert notifies the whole list. The list is copy-on-write, so changes
     * made during a notification pass do not disturb that pass.
     */
    private final List<com.squareup.sqldelight.Query<?>> queryList;

    /**
     * Holds the insert arguments until the driver prepares the statement, then binds id to
     * placeholder 1 and json to placeholder 2, in the INSERT's column order.
     */
    static final class JsonMapInsertBinder extends Lambda implements Function1 {
        final String id;
        final String json;

        JsonMapInsertBinder(String id, String json) {
            super(1);
            this.id = id;
            this.json = json;
        }

        public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
            Intrinsics.checkNotNullParameter(statement, "$receiver");
            statement.bindString(1, this.id);
            statement.bindString(2, this.json);
        }

        @Override
        public Object invoke(Object statement) {
            bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
            return Unit.INSTANCE;
        }
    }

    /**
     * TransacterImpl receives the driver for transactions and notifications. This class keeps its
     * own reference for execute and for JsonMapGetQuery.
     */
    public JsonMapQueriesImpl(AppDatabaseImpl database, com.squareup.sqldelight.db.SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(database, "database");
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
    }

    @Override
    public void insert(String id, String json) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(json, "json");
        // If the new row conflicts with an existing row on a uniqueness constraint, INSERT OR
        // REPLACE makes SQLite delete the existing row first instead of raising an error. Two
        // parameters are bound.
        this.driver.execute(-818840608, "INSERT OR REPLACE INTO json_map(\n    id,\n    json\n) VALUES(\n    ?,?\n)", 2, new JsonMapInsertBinder(id, json));
        // Reached only if execute did not throw. The identifier passed here is the same one given
        // to execute just above.
        notifyQueries(-818840608, new QueryListProvider());
    }

    @Override
    public com.squareup.sqldelight.Query<JsonMap> get(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Uses the singleton JsonMapCreator, so a found row becomes JsonMap(id, json).
        return getMapped(id, JsonMapQueriesImpl.JsonMapCreator.INSTANCE);
    }

    public <T> com.squareup.sqldelight.Query<T> getMapped(String id, Function2<? super String, ? super String, ? extends T> mapper) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        // Builds a new query object on each call. No SQL runs until the caller executes the query
        // or a listener re-runs it.
        return new JsonMapGetQuery<>(id, new JsonMapMapper(mapper));
    }

    public final List<com.squareup.sqldelight.Query<?>> getQueryList() {
        return this.queryList;
    }

    /**
     * A single-parameter query. The id is kept on the instance, and the statement binder reads it
     * every time execute() runs.
     */
    private final class JsonMapGetQuery<T> extends com.squareup.sqldelight.Query<T> {
        /**
         * Kept on the query so that every re-execution after a notification binds the same id.
         */
        public final String id;

        /**
         * An inner class, so bind reads the enclosing query's id at bind time instead of holding a
         * copy.
         */
        private final class IdStatementBinder extends Lambda implements Function1 {
            IdStatementBinder() {
                super(1);
            }

            public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
                Intrinsics.checkNotNullParameter(statement, "$receiver");
                statement.bindString(1, JsonMapGetQuery.this.id);
            }

            @Override
            public Object invoke(Object statement) {
                bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
                return Unit.INSTANCE;
            }
        }

        public JsonMapGetQuery(String id, Function1<? super com.squareup.sqldelight.db.SqlCursor, ? extends T> mapper) {
            // The instance registers with the shared list from getQueryList(), the same list
            // returned by the provider passed to notifyQueries(...) after insert.
            super(JsonMapQueriesImpl.this.getQueryList(), mapper);
            // The checks can only come after super(...), which Java requires first. A null id or
            // mapper therefore throws after the base Query is built, but before it is returned to
            // any caller.
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(mapper, "mapper");
            this.id = id;
        }

        @Override
        public String toString() {
            // Follows the "file:label" form used by Query objects that QueryKt.Query creates.
            return "JsonMap.sq:get";
        }

        @Override
        public com.squareup.sqldelight.db.SqlCursor execute() {
            // A new binder is created for each execution. The select identifier differs from the
            // insert's, and the single parameter is the stored id.
            return getDriver(JsonMapQueriesImpl.this).executeQuery(407682959, "SELECT * FROM json_map WHERE id = ?", 1, new IdStatementBinder());
        }
    }

    /**
     * Adapts the caller's two-argument row function to the one-argument cursor function that Query
     * applies to each row.
     */
    static final class JsonMapMapper extends Lambda implements Function1 {
        final Function2 mapper;

        JsonMapMapper(Function2 mapper) {
            super(1);
            this.mapper = mapper;
        }

        /**
         * Column 0 is read as id and column 1 as json, the positional order of SELECT *. Both go
         * through Intrinsics.checkNotNull before mapping.
         */
        public final Object invoke(com.squareup.sqldelight.db.SqlCursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            String id = cursor.getString(0);
            Intrinsics.checkNotNull(id);
            String json = cursor.getString(1);
            Intrinsics.checkNotNull(json);
            return mapper.invoke(id, json);
        }

        @Override
        public Object invoke(Object cursor) {
            return invoke((com.squareup.sqldelight.db.SqlCursor) cursor);
        }
    }

    static final class JsonMapCreator extends Lambda<JsonMap> implements Function2<String, String, JsonMap> {
        /**
         * Stateless, so the one shared instance serves every get call.
         */
        public static final JsonMapCreator INSTANCE = new JsonMapCreator();

        JsonMapCreator() {
            super(2);
        }

        @Override
        public final JsonMap invoke(String id, String json) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(json, "json");
            return new JsonMap(id, json);
        }
    }

    // Accessors used by the nested query and notification callbacks.
    public static final AppDatabaseImpl getDatabase(JsonMapQueriesImpl queries) {
        return queries.database;
    }

    /**
     * Gives JsonMapGetQuery.execute access to the enclosing holder's private driver.
     */
    public static final com.squareup.sqldelight.db.SqlDriver getDriver(JsonMapQueriesImpl queries) {
        return queries.driver;
    }

    private final class QueryListProvider extends Lambda<List<? extends com.squareup.sqldelight.Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends com.squareup.sqldelight.Query<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<com.squareup.sqldelight.Query<?>> invoke() {
            // Resolves the list through the database's JsonMapQueries at notification time, so the
            // notified queries are the ones registered there by get.
            return getDatabase(JsonMapQueriesImpl.this).getJsonMapQueries().getQueryList();
        }
    }
}
