/*
 * Reads one location row by position, column 0 as the id and column 1 as the json, matching the
 * table's column order under SELECT *, and hands both to the wrapped two-argument mapper; a null
 * in either column throws before the mapper runs.
 */
package app.database;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LocationMapper extends Lambda implements Function1 {
    final Function2 mapper;

    LocationMapper(Function2 mapper) {
        super(1);
        this.mapper = mapper;
    }

    public final Object invoke(com.squareup.sqldelight.db.SqlCursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        String locationId = cursor.getString(0);
        Intrinsics.checkNotNull(locationId);
        String json = cursor.getString(1);
        Intrinsics.checkNotNull(json);
        return mapper.invoke(locationId, json);
    }

    @Override
    public Object invoke(Object cursor) {
        return invoke((com.squareup.sqldelight.db.SqlCursor) cursor);
    }
}
