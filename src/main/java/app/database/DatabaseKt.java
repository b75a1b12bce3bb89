/*
 * Entry points that return the single AppDatabaseImpl.Schema instance for creating or migrating a
 * database, and wrap a caller-supplied SqlDriver in a new AppDatabaseImpl; each newInstance call
 * builds a fresh set of query objects.
 */
package app.database;

import com.squareup.sqldelight.db.SqlDriver;
import kotlin.reflect.KClass;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.Database;

public final class DatabaseKt {
    public static final SqlDriver.Schema schema(KClass<Database> databaseClass) {
        Intrinsics.checkNotNullParameter(databaseClass, "$this$schema");
        return AppDatabaseImpl.Schema.INSTANCE;
    }

    public static final Database newInstance(KClass<Database> databaseClass, SqlDriver driver) {
        Intrinsics.checkNotNullParameter(databaseClass, "$this$newInstance");
        Intrinsics.checkNotNullParameter(driver, "driver");
        return new AppDatabaseImpl(driver);
    }
}
