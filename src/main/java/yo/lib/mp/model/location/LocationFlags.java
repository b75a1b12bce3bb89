/*
 * Plain mutable record of four boolean flags and a WeatherFlags object. toString prints one field
 * per line, and a null weather prints as "null".
 */
package yo.lib.mp.model.location;

import yo.lib.mp.model.location.weather.WeatherFlags;

public final class LocationFlags {
    public boolean all;
    public boolean switched;
    public boolean info;
    public boolean home;
    public WeatherFlags weather;

    @Override
    public String toString() {
        return "all=" + all + "\ninfo=" + info + "\nweather=" + weather + "\nhome=" + home + "\nswitched=" + switched;
    }
}
