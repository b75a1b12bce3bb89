/*
 * Builds a LandscapeShowcase from the six column values; the shared INSTANCE is the mapper that
 * getShowcase passes to selectShowcase. The generic invoke unboxes each numeric argument through
 * Number.longValue, so a null id or count throws, while serverJson may stay null.
 */
package app.database;

import kotlin.jvm.functions.Function6;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.landscape.LandscapeShowcase;

final class ShowcaseFactory extends Lambda implements Function6 {
    public static final ShowcaseFactory INSTANCE = new ShowcaseFactory();

    ShowcaseFactory() {
        super(6);
    }

    public final LandscapeShowcase create(long id, String timestamp, long groupCount, long isFirstLoad, long versionCheckTimestamp, String serverJson) {
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        return new LandscapeShowcase(id, timestamp, groupCount, isFirstLoad, versionCheckTimestamp, serverJson);
    }

    @Override
    public Object invoke(Object id, Object timestamp, Object groupCount, Object isFirstLoad, Object versionCheckTimestamp, Object serverJson) {
        return create(((Number) id).longValue(), (String) timestamp, ((Number) groupCount).longValue(), ((Number) isFirstLoad).longValue(),
                ((Number) versionCheckTimestamp).longValue(), (String) serverJson);
    }
}
