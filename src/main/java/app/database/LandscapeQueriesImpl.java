/*
 * Reads and writes rows of the landscape table, fourteen columns per row covering an id, flags,
 * counters, timestamps, two info strings and two JSON strings. insert binds all fourteen values
 * through LandscapeInsertBinder into an INSERT OR REPLACE, delete removes the rows with a given
 * landscape_id, and both then call notifyQueries. This holder keeps two query lists. selectAllWith
 * registers in landscapeQueryList, and the notification provider joins queryList and
 * landscapeQueryList, so queries in either list hear about a write. LandscapeMapper reads the
 * cursor into the caller's fourteen-argument function, and LandscapeCreator is the default
 * function, building Landscape2.
 */
package app.database;

import java.util.List;

import app.landscape.Landscape2;
import app.landscape.LandscapeQueries;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LandscapeQueriesImpl extends com.squareup.sqldelight.TransacterImpl implements LandscapeQueries {
    private final AppDatabaseImpl database;
    private final com.squareup.sqldelight.db.SqlDriver driver;
    /**
     * Registry for the getAll queries that selectAllWith builds. It is copy-on-write like
     * queryList, and it is notified after each insert and delete through QueryListProvider.
     */
    private final List<com.squareup.sqldelight.Query<?>> landscapeQueryList;
    /**
     * Exposed through getQueryList. QueryListProvider puts its entries ahead of those of
     * landscapeQueryList in the list handed to notifyQueries.
     */
    private final List<com.squareup.sqldelight.Query<?>> queryList;

    /**
     * Adapts the caller's fourteen-argument row function to the one-argument cursor function that
     * Query applies to each row.
     */
    static final class LandscapeMapper extends Lambda implements Function1 {
        final kotlin.jvm.functions.Function14 mapper;

        LandscapeMapper(kotlin.jvm.functions.Function14 mapper) {
            super(1);
            this.mapper = mapper;
        }

        /**
         * Fourteen columns are read by position, in table order. Positions 5, 6, 7, 12 and 13 are
         * passed on without Intrinsics.checkNotNull, which matches the creator's Long timestamp and String parameters.
         * All other positions go through Intrinsics.checkNotNull first.
         */
        public final Object invoke(com.squareup.sqldelight.db.SqlCursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            String landscapeId = cursor.getString(0);
            Intrinsics.checkNotNull(landscapeId);
            Long is_new = cursor.getLong(1);
            Intrinsics.checkNotNull(is_new);
            Long is_notified = cursor.getLong(2);
            Intrinsics.checkNotNull(is_notified);
            Long like_status = cursor.getLong(3);
            Intrinsics.checkNotNull(like_status);
            Long is_reload_pending = cursor.getLong(4);
            Intrinsics.checkNotNull(is_reload_pending);
            // Read as a nullable Long and passed on unchecked, so a NULL in this column reaches
            // the mapper as null.
            Long timestamp = cursor.getLong(5);
            String portraitInfo = cursor.getString(6);
            String landscapeInfo = cursor.getString(7);
            Long files_expiration_gmt = cursor.getLong(8);
            Intrinsics.checkNotNull(files_expiration_gmt);
            Long trial_days_counter = cursor.getLong(9);
            Intrinsics.checkNotNull(trial_days_counter);
            Long is_trial_day_notification_pending = cursor.getLong(10);
            Intrinsics.checkNotNull(is_trial_day_notification_pending);
            Long trial_timestamp = cursor.getLong(11);
            Intrinsics.checkNotNull(trial_timestamp);
            // Argument order must match the parameter order of selectAllWith's Function14, because
            // LandscapeCreator.invoke casts each position by that order. The last two strings are
            // read inline and may be null.
            return mapper.invoke(landscapeId, is_new, is_notified, like_status, is_reload_pending, timestamp, portraitInfo, landscapeInfo, files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp, cursor.getString(12), cursor.getString(13));
        }

        @Override
        public Object invoke(Object cursor) {
            return invoke((com.squareup.sqldelight.db.SqlCursor) cursor);
        }
    }

    /**
     * Default row factory. It holds no state, so one instance serves every selectAll call.
     */
    static final class LandscapeCreator extends Lambda implements kotlin.jvm.functions.Function14 {
        public static final LandscapeCreator INSTANCE = new LandscapeCreator();

        LandscapeCreator() {
            // The arity is 14, the same as the column count, the binder's 14 placeholders and the
            // parameter count of the mapper selectAllWith takes.
            super(14);
        }

        /**
         * Only landscapeId is null-checked. timestamp is a boxed Long, and the four String
         * parameters are accepted as null and handed to Landscape2 as they are.
         */
        public final Landscape2 create(String landscapeId, long is_new, long is_notified, long like_status, long is_reload_pending, Long timestamp, String portraitInfo, String landscapeInfo, long files_expiration_gmt, long trial_days_counter, long is_trial_day_notification_pending, long trial_timestamp, String serverJson, String viewsJson) {
            Intrinsics.checkNotNullParameter(landscapeId, "landscape_id");
            return new Landscape2(landscapeId, is_new, is_notified, like_status, is_reload_pending, timestamp, portraitInfo, landscapeInfo, files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp, serverJson, viewsJson);
        }

        @Override
        public Object invoke(Object landscapeId, Object isNew, Object isNotified, Object likeStatus, Object isReloadPending, Object timestamp, Object portraitInfo, Object landscapeInfo, Object filesExpirationGmt, Object trialDaysCounter, Object isTrialDayNotificationPending, Object trialTimestamp, Object serverJson, Object viewsJson) {
            // timestamp is cast to Long and not unboxed, so it can stay null all the way to
            // Landscape2. The other long columns are unboxed with longValue().
            return create((String) landscapeId, ((Number) isNew).longValue(), ((Number) isNotified).longValue(), ((Number) likeStatus).longValue(), ((Number) isReloadPending).longValue(), (Long) timestamp, (String) portraitInfo, (String) landscapeInfo, ((Number) filesExpirationGmt).longValue(), ((Number) trialDaysCounter).longValue(), ((Number) isTrialDayNotificationPending).longValue(), ((Number) trialTimestamp).longValue(), (String) serverJson, (String) viewsJson);
        }
    }

    /**
     * Holds the id for the single placeholder of the DELETE. An id that matches no row deletes
     * nothing and raises no error.
     */
    static final class LandscapeDeleteBinder extends Lambda implements Function1 {
        final String landscapeId;

        LandscapeDeleteBinder(String landscapeId) {
            super(1);
            this.landscapeId = landscapeId;
        }

        public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
            Intrinsics.checkNotNullParameter(statement, "$receiver");
            statement.bindString(1, this.landscapeId);
        }

        @Override
        public Object invoke(Object statement) {
            bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
            return Unit.INSTANCE;
        }
    }

    /**
     * Snapshot of all fourteen insert values, taken when insert is called. timestamp stays a boxed
     * Long so it can carry null, while the other numbers are primitives.
     */
    static final class LandscapeInsertBinder extends Lambda implements Function1 {
        final long filesExpirationGmt;
        final String landscapeId;
        final String landscapeInfo;
        final long isNew;
        final long isNotified;
        final long isReloadPending;
        final long isTrialDayNotificationPending;
        final long likeStatus;
        final String portraitInfo;
        final String serverJson;
        final Long timestamp;
        final long trialDaysCounter;
        final long trialTimestamp;
        final String viewsJson;

        LandscapeInsertBinder(String landscapeId, long isNew, long isNotified, long likeStatus, long isReloadPending, Long timestamp, String portraitInfo, String landscapeInfo, long filesExpirationGmt, long trialDaysCounter, long isTrialDayNotificationPending, long trialTimestamp, String serverJson, String viewsJson) {
            super(1);
            this.landscapeId = landscapeId;
            this.isNew = isNew;
            this.isNotified = isNotified;
            this.likeStatus = likeStatus;
            this.isReloadPending = isReloadPending;
            this.timestamp = timestamp;
            this.portraitInfo = portraitInfo;
            this.landscapeInfo = landscapeInfo;
            this.filesExpirationGmt = filesExpirationGmt;
            this.trialDaysCounter = trialDaysCounter;
            this.isTrialDayNotificationPending = isTrialDayNotificationPending;
            this.trialTimestamp = trialTimestamp;
            this.serverJson = serverJson;
            this.viewsJson = viewsJson;
        }

        /**
         * Positions 1 to 14 follow the INSERT column list exactly. Changing the order on one side
         * only would store values in the wrong columns.
         */
        public final void bind(com.squareup.sqldelight.db.SqlPreparedStatement statement) {
            Intrinsics.checkNotNullParameter(statement, "$receiver");
            statement.bindString(1, this.landscapeId);
            statement.bindLong(2, this.isNew);
            statement.bindLong(3, this.isNotified);
            statement.bindLong(4, this.likeStatus);
            statement.bindLong(5, this.isReloadPending);
            // SqlPreparedStatement.bindLong takes a nullable Long, so a null timestamp is stored
            // as SQL NULL. The bindString calls below do the same for null strings.
            statement.bindLong(6, this.timestamp);
            statement.bindString(7, this.portraitInfo);
            statement.bindString(8, this.landscapeInfo);
            statement.bindLong(9, this.filesExpirationGmt);
            statement.bindLong(10, this.trialDaysCounter);
            statement.bindLong(11, this.isTrialDayNotificationPending);
            statement.bindLong(12, this.trialTimestamp);
            statement.bindString(13, this.serverJson);
            statement.bindString(14, this.viewsJson);
        }

        @Override
        public Object invoke(Object statement) {
            bind((com.squareup.sqldelight.db.SqlPreparedStatement) statement);
            return Unit.INSTANCE;
        }
    }

    /**
     * Both registries start empty and are independent. Neither holds queries until a query gains a
     * listener.
     */
    public LandscapeQueriesImpl(AppDatabaseImpl database, com.squareup.sqldelight.db.SqlDriver driver) {
        super(driver);
        Intrinsics.checkNotNullParameter(database, "database");
        Intrinsics.checkNotNullParameter(driver, "driver");
        this.database = database;
        this.driver = driver;
        this.queryList = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
        this.landscapeQueryList = com.squareup.sqldelight.internal.FunctionsJvmKt.copyOnWriteList();
    }

    @Override
    public com.squareup.sqldelight.Query<Landscape2> selectAll() {
        // Uses LandscapeCreator.INSTANCE, so each row becomes a Landscape2 with all fourteen
        // values in column order.
        return selectAllWith(LandscapeCreator.INSTANCE);
    }

    @Override
    public void delete(String landscapeId) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscape_id");
        // One parameter, bound by LandscapeDeleteBinder. Every row whose landscape_id equals the
        // argument is removed.
        this.driver.execute(-468643783, "DELETE FROM landscape WHERE landscape_id = ?", 1, new LandscapeDeleteBinder(landscapeId));
        // Same provider as insert, so getAll queries in landscapeQueryList are told to re-run and
        // no longer see the deleted rows.
        notifyQueries(-468643783, new QueryListProvider());
    }

    @Override
    public void insert(String landscapeId, long is_new, long is_notified, long like_status, long is_reload_pending, Long timestamp, String portraitInfo, String landscapeInfo, long files_expiration_gmt, long trial_days_counter, long is_trial_day_notification_pending, long trial_timestamp, String serverJson, String viewsJson) {
        // Only the id is checked. The nullable timestamp and strings pass through, and the
        // remaining numbers are primitives.
        Intrinsics.checkNotNullParameter(landscapeId, "landscape_id");
        // Fourteen placeholders, filled by LandscapeInsertBinder. On a uniqueness conflict, OR
        // REPLACE makes SQLite remove the conflicting row before inserting, instead of failing.
        this.driver.execute(-316977849, "INSERT OR REPLACE INTO landscape(\n    landscape_id,\n    is_new,\n    is_notified,\n    like_status,\n    is_reload_pending,\n    timestamp,\n    portrait_info,\n    landscape_info,\n    files_expiration_gmt,\n    trial_days_counter,\n    is_trial_day_notification_pending,\n    trial_timestamp,\n    server_json,\n    views_json\n) VALUES(\n    ?,?,?,?,?,?,?,?,?,?,?,?,?,?\n)", 14, new LandscapeInsertBinder(landscapeId, is_new, is_notified, like_status, is_reload_pending, timestamp, portraitInfo, landscapeInfo, files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp, serverJson, viewsJson));
        // Reached only after a successful execute, and uses the identifier that execute was given.
        notifyQueries(-316977849, new QueryListProvider());
    }

    public <T> com.squareup.sqldelight.Query<T> selectAllWith(kotlin.jvm.functions.Function14<? super String, ? super Long, ? super Long, ? super Long, ? super Long, ? super Long, ? super String, ? super String, ? super Long, ? super Long, ? super Long, ? super Long, ? super String, ? super String, ? extends T> mapper) {
        Intrinsics.checkNotNullParameter(mapper, "mapper");
        // Registered in landscapeQueryList, not queryList. Rows come back sorted by landscape_id,
        // for example "a" before "b", and the mapper reads them by column position.
        return com.squareup.sqldelight.QueryKt.Query(-382552839, landscapeQueryList, driver, "Landscape.sq", "getAll", "SELECT *\nFROM landscape\nORDER BY landscape_id", new LandscapeMapper(mapper));
    }

    public final List<com.squareup.sqldelight.Query<?>> getLandscapeQueryList() {
        return this.landscapeQueryList;
    }

    public final List<com.squareup.sqldelight.Query<?>> getQueryList() {
        return this.queryList;
    }

    private final class QueryListProvider extends Lambda<List<? extends com.squareup.sqldelight.Query<?>>> implements kotlin.jvm.functions.Function0<List<? extends com.squareup.sqldelight.Query<?>>> {
        QueryListProvider() {
            super(0);
        }

        @Override
        public final List<com.squareup.sqldelight.Query<?>> invoke() {
            // plus builds a new list with queryList's entries followed by landscapeQueryList's,
            // leaving both registries unchanged. For example, sizes 0 and 2 give a list of 2, and
            // every entry is notified for one write.
            return kotlin.collections.CollectionsKt.plus(getDatabase(LandscapeQueriesImpl.this).getLandscapeQueries().getQueryList(), getDatabase(LandscapeQueriesImpl.this).getLandscapeQueries().getLandscapeQueryList());
        }
    }

    // Accessor used by the change-notification callbacks.
    public static final AppDatabaseImpl getDatabase(LandscapeQueriesImpl queries) {
        return queries.database;
    }
}
