/*
 * A Kotlin no-argument callback that opens location search on the given MainFragment and returns
 * null.
 */
package yo.activity;

import kotlin.jvm.functions.Function0;

public final class HostCallback implements Function0 {

    public final MainFragment host;

    public HostCallback(MainFragment host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        host.openLocationSearch();
        return null;
    }
}
