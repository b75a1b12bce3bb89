package app.radar.tile;

/**
 * Country and region codes with their string values.
 */
public enum CountryCode {
    /**
     * The string codes are matched exactly by CountryLookup; renaming one changes lookup results.
     */
    CANADA("canada"),
    UNITED_STATES("usa"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other");

    private final String code;

    CountryCode(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
