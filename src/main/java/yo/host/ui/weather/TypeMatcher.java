/*
 * Predicate that matches items whose getPosition() equals the stored number, the value
 * WeatherListAdapter uses as view type; removeByType passes it to removeAll.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TypeMatcher extends Lambda<Boolean> implements Function1<ForecastItem, Boolean> {
    private final int type;

    @Override
    public Boolean invoke(ForecastItem item) {
        return matches(item);
    }

    public final boolean matches(ForecastItem forecastItem) {
        return forecastItem.getPosition() == type;
    }

    TypeMatcher(int type) {
        super(1);
        this.type = type;
    }
}
