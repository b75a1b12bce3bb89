package app.database;

import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.d.q;
import kotlin.z.d.r;

/**
 * Binds the single placeholder of the DELETE statement; the index is 1-based.
 */
final class LocationDeleteBinder extends r implements l_2 {
    final String locationId;

    LocationDeleteBinder(String locationId) {
        super(1);
        this.locationId = locationId;
    }

    public final void bind(c.d.a.l.c_2 statement) {
        q.f(statement, "$receiver");
        statement.b(1, locationId);
    }

    @Override
    public Object invoke(Object statement) {
        bind((c.d.a.l.c_2) statement);
        return t.a;
    }
}
