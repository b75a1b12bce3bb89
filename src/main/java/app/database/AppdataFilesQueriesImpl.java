/*
 * Stores and reads rows of the appdata_files table, each a file path paired with an expiration
 * value held as text. insert binds both values into an INSERT OR REPLACE through
 * AppdataFilesInsertBinder, then calls notifyQueries with a provider that reads the query list of
 * the database's own AppdataFilesQueries. selectAll and selectAllWith build a Query registered in
 * that same list. AppdataFilesMapper splits each cursor row into two strings for a caller's
 * function, and AppdataFileCreator is the default function, building AppdataFiles. The shared list
 * is what lets a write reach the select queries being observed.
 */
package app.database;

import java.util.List;

import app.landscape.AppdataFiles;
import app.landscape.AppdataFilesQueries;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Generated-style query holder for the appdata_files table. Every write passes its statement
 * identifier both to the driver call and to notifyQueries(...), and the two numbers must stay equal.
 */
final class AppdataFilesQueriesImpl extends com.squareup.sqldelight.TransacterImpl implements AppdataFilesQueries {
    private final AppDatabaseImpl database;
    private final com.squareup.sqldelight.db.SqlDriver driver;
    /**
     * Registry of Query objects over this table. A SQLDelight Query adds itself here when it gains
     * its first listener, which lets notifyQueries tell it to re-run after a write. The list is
     * copy-on-write, so a query added or removed while a notification walks the list does not
     * disturb that walk.
     */
    private final List<com.squareup.sqldelight.Query<?>> queryList;

    /**
     * Captures the two insert values at call time and writes them into placeholders 1 and 2 when
     * the driver prepares the statement. The bind order must follow the column list in the INSERT
     * text.
     */
    static final class AppdataFilesInsertBinder extends Lambda implements Function1 {
        final String expirationGmt;
        final String filePath;

        AppdataFilesInsertBinder(String filePath, String expirationGmt) {
            super(1);
            this.filePath = filePath;
            this.expirationGmt = expirationGmt;
        }

        public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
            Intrinsics.checkNotNullParameter(statement, "$receiver");
            statement.bindString(1, this.filePath);
            statement.bindString(2, this.expirationGmt);
        }

        /**
         * Untyped entry point the driver calls. It casts to the prepared statement, delegates to
         * bind, and returns Unit.INSTANCE because a Function1 must return a value.
         */
        @Override
        public Object invoke(Object statement) {
            bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
            return Unit.INSTANCE;
        }
    }

    /**
     * super(driver) hands the driver to TransacterImpl, which runs transactions and notifyQueries.
     * The same driver is kept here for execute calls. Each instance starts with an empty query
     * list.
     */
    public AppdataFilesQueriesImpl(AppDatabaseImpl database, com.squareup.sqldelight.db.SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(database, "database");
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
    }

    @Override
    public com.squareup.sqldelight.Query<AppdataFiles> selectAll() {
        // Delegates with AppdataFileCreator.INSTANCE, so each row becomes an AppdataFiles holding
        // (file_path, expiration_gmt).
        return selectAllWith(AppdataFilesQueriesImpl.AppdataFileCreator.INSTANCE);
    }

    @Override
    public void insert(String filePath, String expirationGmt) {
        // Nulls are rejected before anything reaches the driver, so a failed check leaves the
        // table untouched and notifies no one.
        Intrinsics.checkNotNullParameter(filePath, "file_path");
        Intrinsics.checkNotNullParameter(expirationGmt, "expiration_gmt");
        // With INSERT OR REPLACE, SQLite deletes an existing row that the new row would break a
        // uniqueness constraint with, instead of failing. 2 is the placeholder count the binder
        // fills.
        this.driver.execute(-1021061042, "INSERT OR REPLACE INTO appdata_files(\n    file_path,\n    expiration_gmt\n) VALUES(\n    ?,?\n)", 2, new AppdataFilesInsertBinder(filePath, expirationGmt));
        // Runs only after execute returns, so an insert that throws notifies no observer. The
        // provider is a function and is called when notification happens, not here.
        notifyQueries(-1021061042, new QueryListProvider());
    }

    public <T> com.squareup.sqldelight.Query<T> selectAllWith(Function2<? super String, ? super String, ? extends T> mapper) {
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        // The select uses its own identifier, distinct from the write's. The file and label
        // strings only form the Query's toString, as "AppdataFiles.sq:getAll".
        return com.squareup.sqldelight.QueryKt.Query(-1086636032, queryList, driver, "AppdataFiles.sq", "getAll", "SELECT *\nFROM appdata_files", new AppdataFilesMapper(mapper));
    }

    public final List<com.squareup.sqldelight.Query<?>> getQueryList() {
        return this.queryList;
    }

    private final class QueryListProvider extends Lambda<List<? extends com.squareup.sqldelight.Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends com.squareup.sqldelight.Query<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<com.squareup.sqldelight.Query<?>> invoke() {
            // Goes through the database's AppdataFilesQueries instead of reading this.queryList
            // directly. When the database holds this same instance, the two are one list.
            return getDatabase(AppdataFilesQueriesImpl.this).getAppdataFilesQueries().getQueryList();
        }
    }

    /**
     * Reads column 0 as file_path and column 1 as expiration_gmt, which is the table order
     * returned by SELECT *. Both values go through Intrinsics.checkNotNull before they reach the mapper.
     */
    static final class AppdataFilesMapper extends Lambda implements Function1 {
        final Function2 mapper;

        AppdataFilesMapper(Function2 mapper) {
            super(1);
            this.mapper = mapper;
        }

        public final Object invoke(com.squareup.sqldelight.db.SqlCursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            String filePath = cursor.getString(0);
            Intrinsics.checkNotNull(filePath);
            String expirationGmt = cursor.getString(1);
            Intrinsics.checkNotNull(expirationGmt);
            return mapper.invoke(filePath, expirationGmt);
        }

        @Override
        public Object invoke(Object cursor) {
            return invoke((com.squareup.sqldelight.db.SqlCursor) cursor);
        }
    }

    /**
     * Default row factory. It is stateless, so a single shared instance serves every selectAll
     * call.
     */
    static final class AppdataFileCreator extends Lambda<AppdataFiles> implements Function2<String, String, AppdataFiles> {
        public static final AppdataFileCreator INSTANCE = new AppdataFileCreator();

        AppdataFileCreator() {
            super(2);
        }

        @Override
        public final AppdataFiles invoke(String filePath, String expirationGmt) {
            Intrinsics.checkNotNullParameter(filePath, "file_path");
            Intrinsics.checkNotNullParameter(expirationGmt, "expiration_gmt");
            return new AppdataFiles(filePath, expirationGmt);
        }
    }

    // Accessor used by the change-notification callbacks.
    public static final AppDatabaseImpl getDatabase(AppdataFilesQueriesImpl queries) {
        return queries.database;
    }
}
