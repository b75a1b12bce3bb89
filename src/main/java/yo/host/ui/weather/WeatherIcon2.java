/*
 * Mutable pair of an icon title and an icon resource, printed by toString for debugging.
 */
package yo.host.ui.weather;

public final class WeatherIcon2 {
    public String title;
    public int iconRes;

    @Override
    public String toString() {
        return super.toString() + " t=" + title + " ic=" + iconRes;
    }
}
