/*
 * Turns a CurrentWeather into the texts the screens show: temperatures through UnitSystems, the
 * sky as translated words, humidity, pressure, visibility, wind direction as a compass point, and
 * the age or clock time of the last update. The three format overloads all end in
 * formatTemperatureValue, which checks the weather's state before formatTemperature does the unit
 * work; the update-time methods share getAgeSec and formatAge. Every method is static and keeps no
 * state between calls.
 */
package app.weather.current;

import java.util.Locale;

import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.units.UnitSystems;

/**
 * Texts of the weather for the screens, in the current unit system and language. A missing value
 * gives "?" for the temperature and an empty text for the others.
 */
public final class TemperatureFormatter {
    /**
     * Sixteen compass points in clockwise order from north, one per 22.5 degrees;
     * formatWindDirection indexes it, and the same texts are the keys handed to LocaleStrings.
     */
    private static final String[] DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private TemperatureFormatter() {
    }

    public static String format(CurrentWeather weather) {
        return format(weather, false, false);
    }

    public static String format(CurrentWeather weather, boolean showPlus) {
        return format(weather, showPlus, false);
    }

    public static String format(CurrentWeather weather, boolean showPlus, boolean withUnit) {
        return formatTemperatureValue(weather, weather.temperature, showPlus, withUnit);
    }

    public static String formatTemperatureValue(CurrentWeather weather, app.weather.common.NumericValue value, boolean showPlus, boolean withUnit) {
        // Any of the three gives "?": the weather not loaded, an error on the value, or a NaN
        // value.
        if (!weather.hasWeather || value.error != null || !value.hasValue()) {
            return "?";
        }
        return formatTemperature(value.getValue(), showPlus, withUnit);
    }

    /**
     * @param value Celsius
     */
    public static String formatTemperature(float value, boolean showPlus, boolean withUnit) {
        if (Float.isNaN(value)) {
            return "?";
        }
        String text = UnitSystems.format("temperature", value, withUnit);
        // The plus goes by the rounded value, so 0.4 shows no plus and 0.6 does; the startsWith
        // check keeps a sign already in the text from doubling.
        if (showPlus && Math.round(value) > 0 && !text.startsWith("+")) {
            text = "+" + text;
        }
        return text;
    }

    /**
     * The sky in words: the provider's description, translated, else the sky state's name.
     */
    public static String describe(CurrentWeather weather) {
        // A provider's cover text wins over the sky state, and then no precipitation is added to
        // it.
        String description = weather.sky.cover.getValue();
        if (description != null) {
            return ConditionTranslator.translate(description);
        }
        String state = weather.sky.state.getValue();
        if (state == null) {
            return "";
        }
        String name;
        switch (state) {
            case "clear":
                name = "Clear";
                break;
            case "partlyCloudy":
                name = "Partly Cloudy";
                break;
            case "mostlyCloudy":
                name = "Mostly Cloudy";
                break;
            case "overcast":
                name = "Overcast";
                break;
            default:
                // A state outside the four known ones is translated as it stands.
                name = state;
        }
        String text = ConditionTranslator.translate(name);
        if (weather.sky.precipitation.isActive()) {
            String mode = weather.sky.precipitation.mode;
            // The mode gets its first letter capitalised before translating, so "rain" is looked
            // up as "Rain".
            text += ", " + ConditionTranslator.translate(mode.substring(0, 1).toUpperCase(Locale.ROOT) + mode.substring(1));
        }
        return text;
    }

    public static String formatSummary(CurrentWeather weather, boolean isLive) {
        String text = format(weather, false, true);
        String sky = describe(weather);
        return sky.isEmpty() ? text : text + ", " + sky;
    }

    public static String formatFeelsLike(CurrentWeather weather) {
        return formatTemperature(weather.feelsLike.getValue(), false, true);
    }

    public static String formatDewPoint(CurrentWeather weather) {
        return formatTemperature(weather.dewPoint.getValue(), false, true);
    }

    public static String formatHumidity(CurrentWeather weather) {
        if (!weather.humidity.hasValue()) {
            return "";
        }
        return Math.round(weather.humidity.getValue()) + "%";
    }

    public static String formatPressure(CurrentWeather weather) {
        if (!weather.pressure.hasValue()) {
            return "";
        }
        return UnitSystems.format("pressure", weather.pressure.getValue(), true);
    }

    public static String formatVisibility(CurrentWeather weather) {
        float meters = weather.visibility.getFloatValue();
        if (Float.isNaN(meters)) {
            return "";
        }
        // Visibility is kept in metres but passed to UnitSystems in kilometres: 2500 m goes in as
        // 2.5.
        return UnitSystems.format("distance", meters / 1000f, true);
    }

    /**
     * @param direction degrees the wind blows from
     * @param isShort "NNE" rather than the translated words
     */
    public static String formatWindDirection(float direction, boolean isShort, boolean upperCase) {
        if (Float.isNaN(direction)) {
            return "";
        }
        // Normalises into 0..360 before rounding to the nearest point, with the final %16 folding
        // the top back to north: -10 gives 350, 350/22.5 = 15.6, rounded 16, so "N"; 100 gives
        // 4.44, rounded 4, "E".
        int index = Math.round(((direction % 360f) + 360f) % 360f / 22.5f) % 16;
        String text = isShort ? DIRECTIONS[index] : LocaleStrings.translate(DIRECTIONS[index]);
        return upperCase ? text.toUpperCase(Locale.getDefault()) : text;
    }

    public static String formatForecastProvider(String providerId) {
        return providerId == null ? "" : WeatherServices.getProviderName(providerId);
    }

    /**
     * How long ago the weather was updated, e.g. "5 min ago", as seen at the given time (GMT ms).
     */
    public static String formatUpdateTime(CurrentWeather weather, long now) {
        long sec = getAgeSec(weather, now);
        // getAgeSec's -1 marks an unknown update time.
        if (sec == -1L) {
            return "";
        }
        return formatAge(sec);
    }

    /**
     * The local clock time of the update, in the given time zone (hours from GMT).
     */
    public static String formatUpdateTime(CurrentWeather weather, float timeZone) {
        long time = weather.updateTime.value;
        if (Clock.isUnset(time)) {
            return "";
        }
        return Clock.formatTime(Clock.applyTimeZone(time, timeZone));
    }

    public static String formatUpdateTime(long updateTime) {
        if (Clock.isUnset(updateTime)) {
            return "";
        }
        // An update time ahead of the clock is clamped to age 0, which reads as "Just now".
        return formatAge(Math.max(0L, (Clock.now() - updateTime) / 1000L));
    }

    private static String formatAge(long sec) {
        long min = sec / 60L;
        // Ages are cut down to whole minutes and hours, not rounded: 59 s is "Just now", 3599 s
        // "59 min ago", 7300 s (121 min) "2 h ago".
        if (min < 1L) {
            return LocaleStrings.translate("Just now");
        }
        if (min < 60L) {
            return LocaleStrings.formatString("{0} min ago", String.valueOf(min));
        }
        return LocaleStrings.formatString("{0} h ago", String.valueOf(min / 60L));
    }

    /**
     * Seconds since the weather's update time, -1 when it is unknown.
     */
    public static long getAgeSec(CurrentWeather weather) {
        return getAgeSec(weather, Clock.now());
    }

    private static long getAgeSec(CurrentWeather weather, long now) {
        long time = weather.updateTime.value;
        if (Clock.isUnset(time)) {
            return -1L;
        }
        // Integer division drops the partial second; the clamp keeps a future time from giving a
        // negative age.
        return Math.max(0L, (now - time) / 1000L);
    }

    public static String formatTime(long time) {
        return Clock.formatTime(time);
    }

    /**
     * A number as a short text, "0.4" or "12".
     */
    public static String fromFloat(float value) {
        // A whole value prints without a decimal point; others get one decimal, with Locale.US so
        // the separator is always a dot.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }
}
