/*
 * Holds the six values of one landscape_showcase row and binds them to the prepared statement that
 * ShowcaseQueriesImpl.insert executes. invoke casts the driver's argument, delegates to bind and
 * returns Unit to fit Function1.
 */
package app.database;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ShowcaseBinder extends Lambda implements Function1 {
    final long id;
    
    final String timestamp;
    
    final long groupCount;
    
    /**
     * Kept as a long because the is_first_load column is INTEGER; no boolean conversion happens
     * here.
     */
    final long isFirstLoad;
    
    final long versionCheckTimestamp;
    
    final String serverJson;

    ShowcaseBinder(long id, String timestamp, long groupCount, long isFirstLoad, long versionCheckTimestamp, String serverJson) {
        super(1);
        this.id = id;
        this.timestamp = timestamp;
        this.groupCount = groupCount;
        this.isFirstLoad = isFirstLoad;
        this.versionCheckTimestamp = versionCheckTimestamp;
        this.serverJson = serverJson;
    }

    /**
     * Parameter indexes are 1-based and follow the column list of the INSERT: bindLong binds longs and
     * bindString binds strings, and serverJson may be null.
     */
    public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
        Intrinsics.checkNotNullParameter(statement, "$receiver");
        // With the INSERT OR REPLACE that uses this binder, id decides which row is overwritten:
        // binding 5 replaces any existing row with id 5.
        statement.bindLong(1, id);
        statement.bindString(2, timestamp);
        statement.bindLong(3, groupCount);
        statement.bindLong(4, isFirstLoad);
        statement.bindLong(5, versionCheckTimestamp);
        statement.bindString(6, serverJson);
    }

    @Override
    public Object invoke(Object statement) {
        bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
        return Unit.INSTANCE;
    }
}
