package app.database;

import java.util.List;

import app.landscape.AppdataFiles;
import app.landscape.AppdataFilesQueries;
import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.c.p;
import kotlin.z.d.q;
import kotlin.z.d.r;

/**
 * Generated-style query holder for the appdata_files table. Every write passes its statement
 * identifier both to the driver call and to o(...), and the two numbers must stay equal.
 */
final class AppdataFilesQueriesImpl extends c.d.a.f_2 implements AppdataFilesQueries {
    private final AppDatabaseImpl database;
    private final c.d.a.l.b_2 driver;
    private final List<c.d.a.a<?>> queryList;

    /**
     * Binds an insert's two values in the order of the INSERT's placeholders: file_path to 1 and
     * expiration_gmt to 2. SQL parameter indices start at 1.
     */
    static final class AppdataFilesInsertBinder extends r implements l_2 {
        final String $expirationGmt;
        final String $filePath;

        AppdataFilesInsertBinder(String filePath, String expirationGmt) {
            // The arity passed up is 1 because invoke takes one argument, the statement receiver.
            super(1);
            this.$filePath = filePath;
            this.$expirationGmt = expirationGmt;
        }

        public final void bind(c.d.a.l.c_2 $receiver) {
            q.f($receiver, "$receiver");
            $receiver.b(1, this.$filePath);
            $receiver.b(2, this.$expirationGmt);
        }

        @Override
        public Object invoke(Object p1) {
            bind((c.d.a.l.c_2) p1);
            return t.a;
        }
    }

    public AppdataFilesQueriesImpl(AppDatabaseImpl database, c.d.a.l.b_2 driver) {
        super(driver);
        q.f(database, "database");
        q.f(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = c.d.a.m.b_2.a();
    }

    @Override
    public c.d.a.a<AppdataFiles> selectAll() {
        return selectAllWith(AppdataFilesQueriesImpl.AppdataFileCreator.INSTANCE);
    }

    @Override
    public void insert(String filePath, String expirationGmt) {
        q.f(filePath, "file_path");
        q.f(expirationGmt, "expiration_gmt");
        // INSERT OR REPLACE means a row that conflicts on a unique key is replaced rather than
        // rejected, so inserting the same key twice leaves one row.
        this.driver.a0(-1021061042, "INSERT OR REPLACE INTO appdata_files(\n    file_path,\n    expiration_gmt\n) VALUES(\n    ?,?\n)", 2, new AppdataFilesInsertBinder(filePath, expirationGmt));
        // Uses the same identifier as the statement above so that this call and the write refer to
        // the same statement.
        o(-1021061042, new QueryListProvider());
    }

    public <T> c.d.a.a<T> selectAllWith(p<? super String, ? super String, ? extends T> mapper) {
        q.f(mapper, "mapper");
        // SELECT * returns columns in table order, and AppdataFilesMapper reads them by position.
        // Changing the table's column order changes what the mapper reads.
        return c.d.a.b_2.a(-1086636032, queryList, driver, "AppdataFiles.sq", "getAll", "SELECT *\nFROM appdata_files", new AppdataFilesMapper(mapper));
    }

    public final List<c.d.a.a<?>> getQueryList() {
        return this.queryList;
    }

    private final class QueryListProvider extends r<List<? extends c.d.a.a<?>>> implements kotlin.z.c.a<List<? extends c.d.a.a<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<c.d.a.a<?>> invoke() {
            // Fetches the list through the database's own AppdataFiles queries object, not through
            // this instance's field.
            return getDatabase(AppdataFilesQueriesImpl.this).getAppdataFilesQueries().getQueryList();
        }
    }

    /**
     * Reads column 0 as file_path and column 1 as expiration_gmt, which is the table order
     * returned by SELECT *. Both values go through q.d before they reach the mapper.
     */
    static final class AppdataFilesMapper extends r implements l_2 {
        final p $mapper;

        AppdataFilesMapper(p mapper) {
            super(1);
            this.$mapper = mapper;
        }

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

    static final class AppdataFileCreator extends r<AppdataFiles> implements p<String, String, AppdataFiles> {
        public static final AppdataFileCreator INSTANCE = new AppdataFileCreator();

        AppdataFileCreator() {
            super(2);
        }

        @Override
        public final AppdataFiles invoke(String filePath, String expirationGmt) {
            q.f(filePath, "file_path");
            q.f(expirationGmt, "expiration_gmt");
            return new AppdataFiles(filePath, expirationGmt);
        }
    }

    // Accessor used by the change-notification callbacks.
    public static final AppDatabaseImpl getDatabase(AppdataFilesQueriesImpl queries) {
        return queries.database;
    }
}
