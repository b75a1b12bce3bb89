/*
 * Predicate for removing list items by tag: it matches when an item's tag equals the stored tag,
 * with two nulls counting as equal. WeatherListAdapter.removeByTag passes it to removeAll.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TagMatcher extends Lambda<Boolean> implements Function1<ForecastItem, Boolean> {
    private final String tag;

    @Override
    public Boolean invoke(ForecastItem item) {
        return matches(item);
    }

    public final boolean matches(ForecastItem it) {
        return Intrinsics.areEqual(it.getTag(), tag);
    }
    TagMatcher(String tag) {
        super(1);
        this.tag = tag;
    }
}
