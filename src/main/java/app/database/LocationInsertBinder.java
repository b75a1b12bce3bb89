package app.database;

import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.d.q;
import kotlin.z.d.r;

final class LocationInsertBinder extends r implements l_2 {
    final String locationId;
    
    final String json;

    LocationInsertBinder(String locationId, String json) {
        super(1);
        this.locationId = locationId;
        this.json = json;
    }

    /**
     * Binding order must match the VALUES placeholders: locationId first, then json.
     */
    public final void bind(c.d.a.l.c_2 statement) {
        q.f(statement, "$receiver");
        statement.b(1, locationId);
        statement.b(2, json);
    }

    @Override
    public Object invoke(Object statement) {
        bind((c.d.a.l.c_2) statement);
        return t.a;
    }
}
