package app.res.db.local.access;

import android.content.Context;

import com.squareup.sqldelight.android.AndroidSqliteDriver;

import app.landscape.Database;
import rs.lib.mp.AppContext;

/**
 * Holds the app's SQLite database: the generated query classes of app.database over SQLDelight's
 * Android driver, opened (created or migrated by the schema) on first use.
 */
public final class DatabaseHolder {
    public static final DatabaseHolder INSTANCE = new DatabaseHolder();

    public static final String NAME = "weather.db";

    private static Database database;
    private static Context context;

    private DatabaseHolder() {
    }

    /**
     * The database of the app's context; a new context (a new app) opens its own.
     */
    public static synchronized Database getDatabase() {
        if (database == null || context != AppContext.getContext()) {
            context = AppContext.getContext();
            database = Database.companion.newInstance(new AndroidSqliteDriver(Database.companion.schema(), context, NAME));
        }
        return database;
    }
}
