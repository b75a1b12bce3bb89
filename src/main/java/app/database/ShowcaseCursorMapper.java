/*
 * Converts one landscape_showcase cursor row into the result of a six-argument mapper. It reads
 * columns by position in table order, so the SELECT * that feeds it must keep that column order.
 */
package app.database;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ShowcaseCursorMapper extends Lambda implements Function1 {
    final Function6 mapper;

    ShowcaseCursorMapper(Function6 mapper) {
        super(1);
        this.mapper = mapper;
    }

    public final Object invoke(com.squareup.sqldelight.db.SqlCursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        // The first five columns are NOT NULL in the table, so a null there throws here before the
        // mapper runs.
        Long id = cursor.getLong(0);
        Intrinsics.checkNotNull(id);
        String timestamp = cursor.getString(1);
        Intrinsics.checkNotNull(timestamp);
        Long groupCount = cursor.getLong(2);
        Intrinsics.checkNotNull(groupCount);
        Long isFirstLoad = cursor.getLong(3);
        Intrinsics.checkNotNull(isFirstLoad);
        Long versionCheckTimestamp = cursor.getLong(4);
        Intrinsics.checkNotNull(versionCheckTimestamp);
        // server_json is passed unchecked because that column is nullable.
        return mapper.invoke(id, timestamp, groupCount, isFirstLoad, versionCheckTimestamp, cursor.getString(5));
    }

    @Override
    public Object invoke(Object cursor) {
        return invoke((com.squareup.sqldelight.db.SqlCursor) cursor);
    }
}
