/*
 * Binds a location id to the single parameter of the location DELETE. LocationQueriesImpl.delete
 * passes it to driver.execute, which calls invoke with the prepared statement; invoke returns Unit
 * to fit the Function1 shape.
 */
package app.database;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LocationDeleteBinder extends Lambda implements Function1 {
    final String locationId;

    LocationDeleteBinder(String locationId) {
        super(1);
        this.locationId = locationId;
    }

    public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
        Intrinsics.checkNotNullParameter(statement, "$receiver");
        statement.bindString(1, locationId);
    }

    @Override
    public Object invoke(Object statement) {
        bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
        return Unit.INSTANCE;
    }
}
