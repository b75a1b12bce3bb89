package weather.core.data.model.current;

/**
 * Orders precipitation modes by how much they matter on the radar's weather cells: none, rain,
 * snow, hail. An unknown or missing mode ranks as none.
 */
public final class PrecipRank {
    private PrecipRank() {
    }

    public static int rank(String mode) {
        if ("rain".equals(mode)) return 1;
        if ("snow".equals(mode)) return 2;
        if ("hail".equals(mode)) return 3;
        return 0;
    }
}
