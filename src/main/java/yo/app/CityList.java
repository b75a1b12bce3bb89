/*
 * Holds a small fixed list of cities used for localized screenshots, and applies one city to the
 * app's global language, unit and clock settings. The list is built on the first getCities call
 * and then cached, so the right-to-left layout flag at that moment decides whether the second city
 * is included. Each city fills only some name slots, and unset slots fall back to shared defaults.
 */
package yo.app;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.ArrayList;

import app.core.SystemContext;
import rs.lib.mp.locale.LocaleNames;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.ClockFormat;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.units.UnitSystems;
import rs.lib.util.CommonUtils;
import yo.host.HostManager;

public class CityList {
    private static ArrayList<City> cities;

    /**
     * Name slots are indexed by preset index. The first city also gives a photo id in slot 8,
     * which loadImageThenRun reads for the photo-landscape preset.
     */
    private static ArrayList<City> buildCities() {
        ArrayList<City> list = new ArrayList<>();
        City city = new City();
        city.locale = "de";
        city.names[0] = "München";
        city.names[3] = "Palma de Mallorca";
        city.names[5] = "Prag";
        city.names[8] = "München";
        city.photoIds[8] = "266";
        city.names[7] = "Hamburg";
        city.names[9] = "Köln";
        city.names[10] = "Köln";
        city.names[11] = "Köln";
        list.add(city);
        if (LocaleStrings.isRtlLayout) {
            city = new City();
            city.locale = "ar";
            city.names[0] = "أكسفورد";
            city.names[3] = "شرم الشيخ";
            city.names[4] = "طوكيو";
            city.names[5] = "براغ";
            city.names[6] = "انسبروك";
            city.names[8] = "Dubai";
            city.photoIds[8] = "1910";
            list.add(city);
        }

        return list;
    }

    public static ArrayList<City> getCities() {
        if (cities == null) {
            cities = buildCities();
        }
        return cities;
    }

    /**
     * A set altLocale takes over loading the strings and choosing the language. The 12-hour clock,
     * however, is chosen only when locale itself equals en_us; any other value keeps the 24-hour
     * format. Missing units become metric. Strings are loaded from the raw locale resource before
     * the language is switched and the cached names are reset.
     */
    public static void applyCity(City city) {
        String locale = city.altLocale;
        if (locale == null) {
            locale = city.locale;
        }
        Context context = SystemContext.getInstance().getContext();
        Resources resources = context.getResources();
        InputStream is =  resources.openRawResource(R.raw.locale);

        HostManager.getInstance().getConfigListener().loadStrings(is, locale);
        LocaleStrings.setLanguage(locale);
        LocaleNames.reset();
        String units = city.units;
        if (units == null) {
            units = "metric";
        }
        UnitSystems.setCurrent(units);
        TimeFormat timeFormat = TimeFormat.create("H:mm:ss");
        ClockFormat.setFormat(CommonUtils.safeEquals(city.locale, "en_us") ? TimeFormat.create("h:mm:ss") : timeFormat);
    }

    public static class City {
        /**
         * Thirteen defaults, one for each preset index from 0 to 12.
         */
        private static String[] defaultNames = {"Oxford", "Oxford", "New York", "Bali", "Tokyo", "Prague", "Mansfield", "Innsbruck", "New York", "Budapest", "Oxford", "Oxford", "Prague"};
        public String locale;
        public String altLocale;
        public String units;

        /**
         * Indexed by preset index; a null slot falls back to defaultNames in getName.
         */
        public String[] names = new String[13];
        /**
         * Ten slots, looked up by preset index only for the photo-landscape preset.
         */
        public String[] photoIds = new String[10];

        public String getName(int presetId) {
            String name = names[presetId];
            if (name == null) {
                name = defaultNames[presetId];
            }
            return name;
        }

    }
}
