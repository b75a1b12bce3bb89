/*
 * Answers lookups about fixed location ids. It holds a map from id strings to two-letter codes and
 * a separate set of known ids, which KnownIdsInitializer builds lazily on first use. isKnownId
 * tests only the set, while isSupportedCountry accepts the set plus two ids written into the
 * method. The two collections are independent: "2802361" is in the set but not in the map, so
 * callers must choose the right check.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.HashSet;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CountryCodes {
    public static final CountryCodes INSTANCE = new CountryCodes();
    /**
     * Kotlin's lazy runs KnownIdsInitializer once, on the first getValue(), and returns the same
     * set after that.
     */
    private static final Lazy<HashSet<String>> lazyIds;
    /**
     * Keys are unique but codes are not: five ids map to "gb". getCountryCodes returns this map
     * itself, so a caller's put or remove changes it for every caller.
     */
    private static final HashMap<String, String> countryCodes;

    private CountryCodes() {
    }

    static {
        // Only the Lazy wrapper is created here; the set itself is built on first access.
        lazyIds = LazyKt.lazy(KnownIdsInitializer.INSTANCE);
        countryCodes = new HashMap<>();
        countryCodes.put("2077456", "au");
        countryCodes.put("290557", "ae");
        countryCodes.put("3865483", "ar");
        countryCodes.put("2782113", "at");
        countryCodes.put("587116", "az");
        countryCodes.put("630336", "be");
        countryCodes.put("732800", "bg");
        countryCodes.put("3469034", "br");
        countryCodes.put("6251999", "ca");
        countryCodes.put("2658434", "ch");
        countryCodes.put("3895114", "cl");
        countryCodes.put("1814991", "cn");
        countryCodes.put("3077311", "cs");
        countryCodes.put("3562981", "cu");
        countryCodes.put("2921044", "de");
        countryCodes.put("2623032", "dk");
        countryCodes.put("357994", "eg");
        countryCodes.put("390903", "el");
        countryCodes.put("2510769", "es");
        countryCodes.put("453733", "et");
        countryCodes.put("660013", "fi");
        countryCodes.put("3017382", "fr");
        countryCodes.put("2635167", "gb");
        countryCodes.put("6269131", "gb");
        countryCodes.put("2638360", "gb");
        countryCodes.put("2634895", "gb");
        countryCodes.put("2641364", "gb");
        countryCodes.put("3202326", "hr");
        countryCodes.put("719819", "hu");
        countryCodes.put("2963597", "ie");
        countryCodes.put("294640", "il");
        countryCodes.put("1269750", "in");
        countryCodes.put("99237", "iq");
        countryCodes.put("130758", "ir");
        countryCodes.put("2629691", "is");
        countryCodes.put("3175395", "it");
        countryCodes.put("1861060", "ja");
        countryCodes.put("614540", "ka");
        countryCodes.put("1527747", "kg");
        countryCodes.put("1522867", "kk");
        countryCodes.put("1835841", "ko");
        countryCodes.put("272103", "lb");
        countryCodes.put("3042058", "li");
        countryCodes.put("1227603", "lk");
        countryCodes.put("597427", "lt");
        countryCodes.put("2960313", "lu");
        countryCodes.put("458258", "lv");
        countryCodes.put("2542007", "ma");
        countryCodes.put("2993457", "mc");
        countryCodes.put("3194884", "me");
        countryCodes.put("718075", "mk");
        countryCodes.put("2029969", "mn");
        countryCodes.put("617790", "mo");
        countryCodes.put("3996063", "mx");
        countryCodes.put("1733045", "my");
        countryCodes.put("2750405", "nl");
        countryCodes.put("3144096", "no");
        countryCodes.put("2186224", "nz");
        countryCodes.put("3932488", "pe");
        countryCodes.put("798544", "pl");
        countryCodes.put("2264397", "pt");
        countryCodes.put("289688", "qa");
        countryCodes.put("798549", "ro");
        countryCodes.put("2017370", "ru");
        countryCodes.put("3057568", "sk");
        countryCodes.put("3190538", "sl");
        countryCodes.put("6290252", "sp");
        countryCodes.put("2661886", "sv");
        countryCodes.put("1220409", "tg");
        countryCodes.put("1605651", "th");
        countryCodes.put("1218197", "tk");
        countryCodes.put("2464470", "tn");
        countryCodes.put("298795", "tr");
        countryCodes.put("1512440", "uz");
        countryCodes.put("690791", "uk");
        countryCodes.put("3573591", "tt");
    }

    /**
     * A null id is not in the set, so the method returns false rather than throwing.
     */
    public static final boolean isKnownId(String locationId) {
        return INSTANCE.getKnownIds().contains(locationId);
    }

    /**
     * For example, "2921044" is true through the set, and "1861060" is not in the set but matches
     * the first literal. null and any id that is not listed fall through to false.
     */
    public static final boolean isSupportedCountry(String countryId) {
        if (INSTANCE.getKnownIds().contains(countryId)) {
            return true;
        }
        if ("1861060".equals(countryId)) {
            return true;
        }
        if ("2077456".equals(countryId)) {
            return true;
        }

        return false;
    }

    public final HashMap<String, String> getCountryCodes() {
        return countryCodes;
    }

    /**
     * The first call triggers KnownIdsInitializer.
     */
    private final HashSet<String> getKnownIds() {
        return lazyIds.getValue();
    }
}
