/*
 * Binds locationId to parameter 1 and json to parameter 2 of the INSERT OR REPLACE that
 * LocationQueriesImpl.insert runs, matching its column list (locationId, json). The driver calls
 * invoke with the prepared statement, and invoke returns Unit to fit Function1.
 */
package app.database;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LocationInsertBinder extends Lambda implements Function1 {
    final String locationId;
    
    final String json;

    LocationInsertBinder(String locationId, String json) {
        super(1);
        this.locationId = locationId;
        this.json = json;
    }

    public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
        Intrinsics.checkNotNullParameter(statement, "$receiver");
        statement.bindString(1, locationId);
        statement.bindString(2, json);
    }

    @Override
    public Object invoke(Object statement) {
        bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
        return Unit.INSTANCE;
    }
}
