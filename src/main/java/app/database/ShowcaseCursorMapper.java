package app.database;

import kotlin.z.c.l_2;
import kotlin.z.c.t;
import kotlin.z.d.q;
import kotlin.z.d.r;

final class ShowcaseCursorMapper extends r implements l_2 {
    final t mapper;

    ShowcaseCursorMapper(t mapper) {
        super(1);
        this.mapper = mapper;
    }

    /**
     * Column indexes follow the table's declared order. Every column but the last is NOT NULL, so
     * they are asserted non-null; server_json may be null and is passed through.
     */
    public final Object invoke(c.d.a.l.a cursor) {
        q.f(cursor, "cursor");
        Long id = cursor.getLong(0);
        q.d(id);
        String timestamp = cursor.getString(1);
        q.d(timestamp);
        Long groupCount = cursor.getLong(2);
        q.d(groupCount);
        Long isFirstLoad = cursor.getLong(3);
        q.d(isFirstLoad);
        Long versionCheckTimestamp = cursor.getLong(4);
        q.d(versionCheckTimestamp);
        return mapper.f(id, timestamp, groupCount, isFirstLoad, versionCheckTimestamp, cursor.getString(5));
    }

    @Override
    public Object invoke(Object cursor) {
        return invoke((c.d.a.l.a) cursor);
    }
}
