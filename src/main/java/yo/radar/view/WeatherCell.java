/*
 * Display data for one weather icon: a drawable resource id, where 0 means no icon, plus highlight
 * and visibility flags.
 */
package yo.radar.view;

public class WeatherCell {
    public int iconRes;
    public boolean highlighted;
    public boolean visible = true;

    public WeatherCell(int iconRes) {
        this(iconRes, true);
    }

    public boolean isEmpty() {
        return iconRes == 0;
    }

    public WeatherCell(int iconRes, boolean visible) {
        this.iconRes = iconRes;
        this.visible = visible;
    }
}
