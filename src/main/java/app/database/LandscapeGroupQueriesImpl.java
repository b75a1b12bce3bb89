package app.database;

import java.util.List;

import app.landscape.LandscapeGroup;
import app.landscape.LandscapeGroupQueries;
import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.c.s;
import kotlin.z.d.q;
import kotlin.z.d.r;

/**
 * Query holder for landscape_group. clear() works on the landscape_showcase table and hands o(...)
 * that table's query list instead of this one's.
 */
final class LandscapeGroupQueriesImpl extends c.d.a.f_2 implements LandscapeGroupQueries {
    private final AppDatabaseImpl database;
    private final c.d.a.l.b_2 driver;
    private final List<c.d.a.a<?>> queryList;

    static final class LandscapeGroupInsertBinder extends r implements l_2 {
        final long $groupId;
        final String $localJson;
        final String $serverJson;
        final long $showcaseId;

        /**
         * Four values are stored here, and bind() places them at positions 1 to 4: two longs
         * first, then two strings.
         */
        LandscapeGroupInsertBinder(long groupId, long showcaseId, String serverJson, String localJson) {
            super(1);
            this.$groupId = groupId;
            this.$showcaseId = showcaseId;
            this.$serverJson = serverJson;
            this.$localJson = localJson;
        }

        public final void bind(c.d.a.l.c_2 $receiver) {
            q.f($receiver, "$receiver");
            $receiver.c(1, this.$groupId);
            $receiver.c(2, this.$showcaseId);
            $receiver.b(3, this.$serverJson);
            $receiver.b(4, this.$localJson);
        }

        @Override
        public Object invoke(Object p1) {
            bind((c.d.a.l.c_2) p1);
            return t.a;
        }
    }

    public LandscapeGroupQueriesImpl(AppDatabaseImpl database, c.d.a.l.b_2 driver) {
        super(driver);
        q.f(database, "database");
        q.f(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = c.d.a.m.b_2.a();
    }

    @Override
    public c.d.a.a<LandscapeGroup> selectAll() {
        return selectAllWith(LandscapeGroupQueriesImpl.LandscapeGroupCreator.INSTANCE);
    }

    @Override
    public void clear() {
        // Default-argument form of the driver's execute call, without a parameter binder
        c.d.a.l.b_2.a.a(this.driver, -49389719, "DELETE FROM landscape_showcase", 0, null, 8, null);
        // The list comes from getLandscapeShowcaseQueries(), because that is the table the DELETE
        // touches.
        o(-49389719, new ShowcaseQueryListProvider());
    }

    @Override
    public void insert(long group_id, long showcase_id, String serverJson, String localJson) {
        q.f(serverJson, "server_json");
        q.f(localJson, "local_json");
        // Four placeholders are bound in this order: group_id, showcase_id, server_json,
        // local_json. The count of 4 must match both the placeholders and the binder.
        this.driver.a0(-148641754, "INSERT OR REPLACE INTO landscape_group(\n    group_id,\n    showcase_id,\n    server_json,\n    local_json\n) VALUES(\n    ?,?,?,?\n)", 4, new LandscapeGroupInsertBinder(group_id, showcase_id, serverJson, localJson));
        o(-148641754, new QueryListProvider());
    }

    public <T> c.d.a.a<T> selectAllWith(s<? super Long, ? super Long, ? super Long, ? super String, ? super String, ? extends T> mapper) {
        q.f(mapper, "mapper");
        // The mapper reads five columns, a row id first, even though the insert supplies only
        // four. The table's first column is the row id, which is not inserted.
        return c.d.a.b_2.a(-214216744, queryList, driver, "LandscapeGroup.sq", "getAll", "SELECT * FROM landscape_group ORDER BY 'id'", new LandscapeGroupMapper(mapper));
    }

    public final List<c.d.a.a<?>> getQueryList() {
        return this.queryList;
    }

    private final class ShowcaseQueryListProvider extends r<List<? extends c.d.a.a<?>>> implements kotlin.z.c.a<List<? extends c.d.a.a<?>>> {
        ShowcaseQueryListProvider() {
            super(0);
        }

        @Override
        public final List<c.d.a.a<?>> invoke() {
            return getDatabase(LandscapeGroupQueriesImpl.this).getLandscapeShowcaseQueries().getResults();
        }
    }

    private final class QueryListProvider extends r<List<? extends c.d.a.a<?>>> implements kotlin.z.c.a<List<? extends c.d.a.a<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<c.d.a.a<?>> invoke() {
            return getDatabase(LandscapeGroupQueriesImpl.this).getLandscapeGroupQueries().getQueryList();
        }
    }

    static final class LandscapeGroupMapper extends r implements l_2 {
        final s $mapper;

        LandscapeGroupMapper(s mapper) {
            super(1);
            this.$mapper = mapper;
        }

        /**
         * Positions 0 to 2 are read as longs (row id, group_id, showcase_id) and positions 3 and 4
         * as strings. Every value goes through q.d first.
         */
        public final Object invoke(c.d.a.l.a cursor) {
            q.f(cursor, "cursor");
            s mapper = this.$mapper;
            Long l = cursor.getLong(0);
            q.d(l);
            Long row_id = l;
            Long l2 = cursor.getLong(1);
            q.d(l2);
            Long group_id = l2;
            Long l3 = cursor.getLong(2);
            q.d(l3);
            Long showcase_id = l3;
            String string = cursor.getString(3);
            q.d(string);
            String string2 = cursor.getString(4);
            q.d(string2);
            return mapper.h(row_id, group_id, showcase_id, string, string2);
        }

        @Override
        public Object invoke(Object p1) {
            return invoke((c.d.a.l.a) p1);
        }
    }

    static final class LandscapeGroupCreator extends r implements s {
        public static final LandscapeGroupCreator INSTANCE = new LandscapeGroupCreator();

        LandscapeGroupCreator() {
            // The arity is 5 to match h(...) and LandscapeGroup's constructor. Each Long is
            // unboxed with longValue() before create is called.
            super(5);
        }

        public final LandscapeGroup create(long row_id, long group_id, long showcase_id, String serverJson, String localJson) {
            q.f(serverJson, "server_json");
            q.f(localJson, "local_json");
            return new LandscapeGroup(row_id, group_id, showcase_id, serverJson, localJson);
        }

        @Override
        public Object h(Object p1, Object p2, Object p3, Object p4, Object p5) {
            return create(((Number) p1).longValue(), ((Number) p2).longValue(), ((Number) p3).longValue(), (String) p4, (String) p5);
        }
    }

    // Accessor used by the change-notification callbacks.
    public static final AppDatabaseImpl getDatabase(LandscapeGroupQueriesImpl queries) {
        return queries.database;
    }
}
