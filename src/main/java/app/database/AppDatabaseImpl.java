/*
 * Implements the Database interface by building one query object per table group on a shared
 * SqlDriver. Each query object gets a back-reference to this instance, so its writes can look up
 * the result lists to notify. The nested Schema singleton reports version 10. Its create method
 * builds every table and index of that version on an empty database. Its migrate method upgrades
 * an older database by running, in ascending order, each step whose threshold lies between the old
 * and new versions.
 */
package app.database;

import com.squareup.sqldelight.TransacterImpl;
import com.squareup.sqldelight.db.SqlDriver;
import kotlin.jvm.internal.Intrinsics;

import app.landscape.Database;

/**
 * Transaction support comes from TransacterImpl; the getters below return the same query objects
 * for the whole life of this instance.
 */
final class AppDatabaseImpl extends TransacterImpl implements Database {
    private final AppdataFilesQueriesImpl appdataFiles;

    private final JsonMapQueriesImpl jsonMap;

    private final LandscapeGroupQueriesImpl landscapeGroups;

    private final LandscapeQueriesImpl landscapes;
    
    private final ShowcaseQueriesImpl showcase;
    
    private final LocationQueriesImpl location;

    /**
     * Java requires the super call first, so the driver is passed on before its null check; every
     * query object then receives this same driver and this database.
     */
    public AppDatabaseImpl(SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.appdataFiles = new AppdataFilesQueriesImpl(this, driver);
        this.jsonMap = new JsonMapQueriesImpl(this, driver);
        this.landscapes = new LandscapeQueriesImpl(this, driver);
        this.landscapeGroups = new LandscapeGroupQueriesImpl(this, driver);
        this.showcase = new ShowcaseQueriesImpl(this, driver);
        this.location = new LocationQueriesImpl(this, driver);
    }

    @Override
    public AppdataFilesQueriesImpl getAppdataFilesQueries() {
        return this.appdataFiles;
    }

    @Override
    public JsonMapQueriesImpl getJsonMapQueries() {
        return this.jsonMap;
    }

    @Override
    public LandscapeGroupQueriesImpl getLandscapeGroupQueries() {
        return this.landscapeGroups;
    }

    @Override
    public LandscapeQueriesImpl getLandscapeQueries() {
        return this.landscapes;
    }

    @Override
    public ShowcaseQueriesImpl getLandscapeShowcaseQueries() {
        return this.showcase;
    }

    @Override
    public LocationQueriesImpl getLocationQueries() {
        return this.location;
    }

    /**
     * Stateless singleton shared through INSTANCE; the private constructor keeps it the only
     * instance.
     */
    public static final class Schema implements SqlDriver.Schema {
        public static final Schema INSTANCE = new Schema();

        private Schema() {
        }

        // Schema version
        @Override
        public int getVersion() {
            // The last migrate block handles oldVersion 9, which brings a database to this
            // version; a schema change needs a higher number here, a new migrate block and the
            // matching change in create.
            return 10;
        }

        // Creates the current schema from scratch
        @Override
        public void create(SqlDriver driver) {
            Intrinsics.checkNotNullParameter(driver, "driver");
            // Builds the version 10 layout in one pass, with every column the migrations add later
            // already present, so a fresh database needs no migration steps.
            driver.execute(null, "CREATE TABLE appdata_files (\n    file_path TEXT NOT NULL,\n    expiration_gmt TEXT NOT NULL,\n    PRIMARY KEY(file_path)\n)", 0, null);
            driver.execute(null, "CREATE TABLE location (\n    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,\n    json TEXT NOT NULL\n)", 0, null);
            driver.execute(null, "CREATE TABLE json_map (\n    id TEXT NOT NULL,\n    json TEXT NOT NULL,\n    PRIMARY KEY(id)\n)", 0, null);
            // The foreign key names landscape_showcase before that table exists; SQLite checks a
            // parent table only when rows are written, so this order is accepted.
            driver.execute(null, "CREATE TABLE landscape_group (\n-- Required to keep the order of the groups\n    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    group_id INTEGER NOT NULL,\n-- Deprecated\n    showcase_id INTEGER NOT NULL,\n-- Deprecated, look for group server_json in LandscpaeShowcase.server_json\n    server_json TEXT NOT NULL,\n    local_json TEXT NOT NULL,\n\n-- Deprecated\n    FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE\n)", 0, null);
            driver.execute(null, "CREATE TABLE landscape_showcase (\n    id INTEGER NOT NULL,\n    timestamp TEXT NOT NULL,\n    group_count INTEGER NOT NULL,\n    is_first_load INTEGER NOT NULL,\n    version_check_timestamp INTEGER NOT NULL,\n    server_json TEXT, PRIMARY KEY(id)\n)", 0, null);
            driver.execute(null, "CREATE TABLE landscape (\n    landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,\n    is_new INTEGER NOT NULL,\n    is_notified INTEGER NOT NULL,\n    like_status INTEGER NOT NULL,\n    is_reload_pending INTEGER NOT NULL,\n    timestamp INTEGER,\n    portrait_info TEXT,\n    landscape_info TEXT,\n    files_expiration_gmt INTEGER NOT NULL,\n    trial_days_counter INTEGER NOT NULL,\n    is_trial_day_notification_pending INTEGER NOT NULL,\n    trial_timestamp INTEGER NOT NULL,\n    server_json TEXT,\n    views_json TEXT\n)", 0, null);
            // The appdata_files, json_map and landscape_group index names equal those migrate
            // creates, so fresh and upgraded databases carry the same indexes on those tables.
            driver.execute(null, "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)", 0, null);
            driver.execute(null, "CREATE UNIQUE INDEX index_location_locationId ON location(locationId)", 0, null);
            driver.execute(null, "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)", 0, null);
            driver.execute(null, "CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)", 0, null);
            driver.execute(null, "CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)", 0, null);
        }

        // Applies every migration step lying between the two versions
        @Override
        public void migrate(SqlDriver driver, int oldVersion, int newVersion) {
            Intrinsics.checkNotNullParameter(driver, "driver");
            // Each block runs when its threshold k satisfies oldVersion <= k < newVersion. For
            // example, oldVersion 4 and newVersion 10 runs the blocks for 4, 5, 6, 7, 8 and 9, in
            // that order, so tables exist before later blocks alter them; oldVersion 10 runs none.
            if (oldVersion <= 1 && newVersion > 1) {
                driver.execute(null, "CREATE TABLE landscape_showcase (\n  id INTEGER NOT NULL,\n  timestamp TEXT NOT NULL,\n  group_count INTEGER NOT NULL,\n  is_first_load INTEGER NOT NULL,\n  version_check_timestamp INTEGER NOT NULL,\n  PRIMARY KEY(`id`)\n)", 0, null);
                driver.execute(null, "CREATE TABLE landscape_group (\n  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n  group_id INTEGER NOT NULL,\n  showcase_id INTEGER NOT NULL,\n  server_json TEXT NOT NULL,\n  local_json TEXT NOT NULL,\n  FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE\n)", 0, null);
                driver.execute(null, "CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)", 0, null);
                driver.execute(null, "CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)", 0, null);
            }
            if (oldVersion <= 2 && newVersion > 2) {
                // IF NOT EXISTS lets this step pass when the landscape table is already there.
                driver.execute(null, "CREATE TABLE IF NOT EXISTS landscape (\n  landscape_id TEXT NOT NULL,\n  is_new INTEGER NOT NULL,\n  is_notified INTEGER NOT NULL,\n  is_reload_pending INTEGER NOT NULL,\n  timestamp INTEGER NOT NULL,\n  portrait_info TEXT,\n  landscape_info TEXT,\n  files_expiration_gmt INTEGER NOT NULL,\n  PRIMARY KEY(landscape_id)\n)", 0, null);
            }
            if (oldVersion <= 3 && newVersion > 3) {
                driver.execute(null, "CREATE TABLE IF NOT EXISTS appdata_files (\n  file_path TEXT NOT NULL,\n  expiration_gmt TEXT NOT NULL,\n  PRIMARY KEY(file_path)\n)", 0, null);
                driver.execute(null, "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)", 0, null);
            }
            if (oldVersion <= 4 && newVersion > 4) {
                // ADD COLUMN without a default leaves server_json null on existing rows, which the
                // nullable column allows.
                driver.execute(null, "ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT", 0, null);
            }
            if (oldVersion <= 5 && newVersion > 5) {
                // SQLite only allows adding a NOT NULL column that has a default, which existing
                // rows take: each existing landscape row starts with a trial_days_counter of 3 and
                // no pending notification.
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3", 0, null);
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0", 0, null);
            }
            if (oldVersion <= 6 && newVersion > 6) {
                // Existing rows get a trial_timestamp of 0.
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0", 0, null);
            }
            if (oldVersion <= 7 && newVersion > 7) {
                // like_status starts at 0 on existing rows, while the nullable server_json stays
                // null until written.
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0", 0, null);
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN server_json TEXT", 0, null);
            }
            if (oldVersion <= 8 && newVersion > 8) {
                // views_json is nullable, so existing rows hold null.
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN views_json TEXT", 0, null);
            }
            if (oldVersion <= 9 && newVersion > 9) {
                // Same table and index definitions as in create, so an upgraded json_map matches a
                // fresh one.
                driver.execute(null, "CREATE TABLE json_map (\n    id TEXT NOT NULL,\n    json TEXT NOT NULL,\n    PRIMARY KEY(id)\n)", 0, null);
                driver.execute(null, "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)", 0, null);
            }
        }
    }
}
