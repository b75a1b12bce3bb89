/*
 * Models one selectable weather type in the report list, keyed by a type id such as clear or rain.
 * The id alone determines the translated title and, through IconMapper, the icon, which stays -1
 * until updateIconResId picks the day or night variant. A highlight flag and an optional highlight
 * icon, with -1 meaning none, let the view holder swap icons for selected items. Ids outside the
 * six known types make getTitle and updateIconResId throw.
 */
package yo.host.ui.weather.station;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.locale.LocaleStrings;

import yo.app.R;

public final class WeatherItem {

    /**
     * Kotlin-style companion that holds the icon mapping.
     */
    public static final IconMapper Companion = new IconMapper(null);

    private final String id;

    private boolean selected;
    private int iconResId;
    private int highlightedIconResId;


    public WeatherItem(String id) {
        this.id = id;
        iconResId = -1;
        highlightedIconResId = -1;
    }


    public static final class IconMapper {

        private IconMapper() {
        }

        public IconMapper(DefaultConstructorMarker marker) {
            this();
        }

        public static final int iconFor(IconMapper mapper, String type, boolean isDay) {
            return mapper.iconForType(type, isDay);
        }

        /**
         * Only clear and partlyCloudy have distinct night icons; the other four types ignore
         * isDay. Example: clear with isDay false gives weather_icons_color_large_00 and with true
         * gives _04. A null type throws NullPointerException from the switch.
         */
        private final int iconForType(String type, boolean isDay) {
            switch (type) {
                case "clear":
                    return isDay ? R.drawable.weather_icons_color_large_04 : R.drawable.weather_icons_color_large_00;
                case "partlyCloudy":
                    return isDay ? R.drawable.weather_icons_color_large_06 : R.drawable.weather_icons_color_large_02;
                case "overcast":
                    return R.drawable.weather_icons_color_large_08;
                case "rain":
                    return R.drawable.weather_icons_color_large_10;
                case "thunderstorm":
                    return R.drawable.weather_icons_color_large_15;
                case "snow":
                    return R.drawable.weather_icons_color_large_13;
                default:
                    throw new IllegalStateException("Unknown type " + type);
            }
        }
    }


    /**
     * The translated name of one of the six weather types the report dialog offers, null for any
     * other id.
     */
    private static String findTitle(String type) {
        switch (type) {
            case "clear":
                return LocaleStrings.translate("Clear");
            case "partlyCloudy":
                return LocaleStrings.translate("Partly Cloudy");
            case "overcast":
                return LocaleStrings.translate("Overcast");
            case "rain":
                return LocaleStrings.translate("Rain");
            case "thunderstorm":
                return LocaleStrings.translate("Thunderstorm");
            case "snow":
                return LocaleStrings.translate("Snow");
            default:
                return null;
        }
    }

    public final String getId() {
        return id;
    }

    public final int getIconResId() {
        return iconResId;
    }

    public final int getHighlightedIconResId() {
        return highlightedIconResId;
    }

    /**
     * Throws IllegalStateException when the id has no title, so only the six known ids can be
     * displayed.
     */
    public final String getTitle() {
        String title = findTitle(id);
        if (title == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return title;
    }

    /**
     * Must run before binding, or the holder is given -1 as the icon.
     */
    public final void updateIconResId(boolean isDay) {
        iconResId = IconMapper.iconFor(Companion, id, isDay);
    }

    public final boolean isHighlighted() {
        return selected;
    }

    public final void setHighlighted(boolean highlighted) {
        selected = highlighted;
    }

    public final void setHighlightedIconResId(int resId) {
        highlightedIconResId = resId;
    }
}
