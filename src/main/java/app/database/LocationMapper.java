package app.database;

import kotlin.z.c.l_2;
import kotlin.z.c.p;
import kotlin.z.d.q;
import kotlin.z.d.r;

final class LocationMapper extends r implements l_2 {
    final p mapper;

    LocationMapper(p mapper) {
        super(1);
        this.mapper = mapper;
    }

    /**
     * Both columns are NOT NULL in the schema, so the null assertions only fail if the table shape
     * differs from the one created here.
     */
    public final Object invoke(c.d.a.l.a cursor) {
        q.f(cursor, "cursor");
        String locationId = cursor.getString(0);
        q.d(locationId);
        String json = cursor.getString(1);
        q.d(json);
        return mapper.invoke(locationId, json);
    }

    @Override
    public Object invoke(Object cursor) {
        return invoke((c.d.a.l.a) cursor);
    }
}
