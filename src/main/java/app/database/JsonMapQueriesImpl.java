package app.database;

import java.util.List;

import app.landscape.JsonMap;
import app.landscape.JsonMapQueries;
import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.c.p;
import kotlin.z.d.q;
import kotlin.z.d.r;

/**
 * Query holder for json_map. Each write's statement identifier must match the one given to o(...)
 * right after it.
 */
final class JsonMapQueriesImpl extends c.d.a.f_2 implements JsonMapQueries {
    private final AppDatabaseImpl database;
    private final c.d.a.l.b_2 driver;
    private final List<c.d.a.a<?>> queryList;

    static final class JsonMapInsertBinder extends r implements l_2 {
        final String $id;
        final String $json;

        /**
         * Stores the id and json values that bind() later places into the INSERT's placeholders.
         */
        JsonMapInsertBinder(String id, String json) {
            super(1);
            this.$id = id;
            this.$json = json;
        }

        /**
         * Placeholder 1 takes id and placeholder 2 takes json, matching the column list in the
         * INSERT text.
         */
        public final void bind(c.d.a.l.c_2 $receiver) {
            q.f($receiver, "$receiver");
            $receiver.b(1, this.$id);
            $receiver.b(2, this.$json);
        }

        @Override
        public Object invoke(Object p1) {
            bind((c.d.a.l.c_2) p1);
            return t.a;
        }
    }

    public JsonMapQueriesImpl(AppDatabaseImpl database, c.d.a.l.b_2 driver) {
        super(driver);
        q.f(database, "database");
        q.f(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = c.d.a.m.b_2.a();
    }

    @Override
    public void insert(String id, String json) {
        q.f(id, "id");
        q.f(json, "json");
        // INSERT OR REPLACE lets a second insert that conflicts on a unique key, such as the same
        // id if id is one, overwrite the earlier row instead of failing.
        this.driver.a0(-818840608, "INSERT OR REPLACE INTO json_map(\n    id,\n    json\n) VALUES(\n    ?,?\n)", 2, new JsonMapInsertBinder(id, json));
        // The identifier -818840608 is repeated on purpose so that it matches the insert above.
        o(-818840608, new QueryListProvider());
    }

    @Override
    public c.d.a.a<JsonMap> get(String id) {
        q.f(id, "id");
        return getMapped(id, JsonMapQueriesImpl.JsonMapCreator.INSTANCE);
    }

    public <T> c.d.a.a<T> getMapped(String id, p<? super String, ? super String, ? extends T> mapper) {
        q.f(id, "id");
        q.f(mapper, "mapper");
        // Each call builds a new query object holding its own id, so queries for different ids do
        // not share a binding.
        return new JsonMapGetQuery<>(id, new JsonMapMapper(mapper));
    }

    public final List<c.d.a.a<?>> getQueryList() {
        return this.queryList;
    }

    /**
     * A single-parameter query. The id is kept on the instance, and the statement binder reads it
     * every time a() runs.
     */
    private final class JsonMapGetQuery<T> extends c.d.a.a<T> {
        public final String id;

        private final class IdStatementBinder extends r implements l_2 {
            IdStatementBinder() {
                super(1);
            }

            public final void bind(c.d.a.l.c_2 $receiver) {
                q.f($receiver, "$receiver");
                $receiver.b(1, JsonMapGetQuery.this.id);
            }

            @Override
            public Object invoke(Object p1) {
                bind((c.d.a.l.c_2) p1);
                return t.a;
            }
        }

        public JsonMapGetQuery(String id, l_2<? super c.d.a.l.a, ? extends T> mapper) {
            // The instance registers with the shared list from getQueryList(), the same list
            // returned by the provider passed to o(...) after insert.
            super(JsonMapQueriesImpl.this.getQueryList(), mapper);
            q.f(id, "id");
            q.f(mapper, "mapper");
            this.id = id;
        }

        @Override
        public String toString() {
            // A fixed label naming the .sq file and the query. It does not include the id.
            return "JsonMap.sq:get";
        }

        @Override
        public c.d.a.l.a a() {
            // The statement identifier here (407682959) differs from the insert's, because each
            // SQL text has its own identifier.
            return getDriver(JsonMapQueriesImpl.this).m(407682959, "SELECT * FROM json_map WHERE id = ?", 1, new IdStatementBinder());
        }
    }

    static final class JsonMapMapper extends r implements l_2 {
        final p $mapper;

        JsonMapMapper(p mapper) {
            super(1);
            this.$mapper = mapper;
        }

        /**
         * Column 0 is read as id and column 1 as json, the positional order of SELECT *. Both go
         * through q.d before mapping.
         */
        public final Object invoke(c.d.a.l.a cursor) {
            q.f(cursor, "cursor");
            p mapper = this.$mapper;
            String string = cursor.getString(0);
            q.d(string);
            String string2 = cursor.getString(1);
            q.d(string2);
            return mapper.invoke(string, string2);
        }

        @Override
        public Object invoke(Object p1) {
            return invoke((c.d.a.l.a) p1);
        }
    }

    static final class JsonMapCreator extends r<JsonMap> implements p<String, String, JsonMap> {
        public static final JsonMapCreator INSTANCE = new JsonMapCreator();

        JsonMapCreator() {
            super(2);
        }

        @Override
        public final JsonMap invoke(String id, String json) {
            q.f(id, "id");
            q.f(json, "json");
            return new JsonMap(id, json);
        }
    }

    // Accessors used by the nested query and notification callbacks.
    public static final AppDatabaseImpl getDatabase(JsonMapQueriesImpl queries) {
        return queries.database;
    }

    public static final c.d.a.l.b_2 getDriver(JsonMapQueriesImpl queries) {
        return queries.driver;
    }

    private final class QueryListProvider extends r<List<? extends c.d.a.a<?>>> implements kotlin.z.c.a<List<? extends c.d.a.a<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<c.d.a.a<?>> invoke() {
            return getDatabase(JsonMapQueriesImpl.this).getJsonMapQueries().getQueryList();
        }
    }
}
