package app.radar.tile;

import kotlin.jvm.internal.Intrinsics;

public final class CountryLookup {
    /** Looks up a [CountryCode] from its code string. Returns [CountryCode.OTHER] if not found. */
    public static final CountryCode findCountry(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The match is exact and case-sensitive, so "USA" falls back to OTHER.
        for (CountryCode country : CountryCode.values()) {
            if (Intrinsics.areEqual(country.getCode(), value)) {
                return country;
            }
        }
        // OTHER is also returned for the literal "other", so a caller cannot tell that apart from
        // an unknown code.
        return CountryCode.OTHER;
    }
}
