package app.database;

import c.d.a.l.b_2;
import kotlin.d0.c_2;
import kotlin.z.d.q;

import app.landscape.Database;

public final class DatabaseKt {
    /**
     * The receiver only selects this extension; the same schema singleton is always returned.
     */
    public static final b_2.b_3 schema(c_2<Database> schema) {
        q.f(schema, "$this$schema");
        return AppDatabaseImpl.Schema.INSTANCE;
    }

    /**
     * Each call creates a new database object with its own listener lists over the given driver.
     */
    public static final Database newInstance(c_2<Database> newInstance, b_2 driver) {
        q.f(newInstance, "$this$newInstance");
        q.f(driver, "driver");
        return new AppDatabaseImpl(driver);
    }
}
