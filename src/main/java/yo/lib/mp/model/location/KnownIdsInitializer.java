/*
 * Supplies the known-id set to the lazy value in CountryCodes. super(0) marks it as a
 * zero-argument Kotlin function, and invoke() returns a new mutable HashSet of 19 fixed ids on
 * each call.
 */
package yo.lib.mp.model.location;

import java.util.Arrays;
import java.util.HashSet;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class KnownIdsInitializer extends Lambda<HashSet<String>> implements Function0<HashSet<String>> {
    public static final KnownIdsInitializer INSTANCE = new KnownIdsInitializer();

    KnownIdsInitializer() {
        super(0);
    }

    @Override
    public final HashSet<String> invoke() {
        return new HashSet<>(Arrays.asList("2635167", "2634895", "2638360", "2641364", "6269131", "2963597", "2921044", "3017382", "2750405", "2802361", "2960313", "2510769", "2658434", "3190538", "660013", "2661886", "3144096", "2623032", "453733"));
    }
}
