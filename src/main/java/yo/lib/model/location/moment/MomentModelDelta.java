package yo.lib.model.location.moment;

import yo.lib.mp.model.location.LocationFlags;

/**
 * Flags telling which parts of the moment model have changed.
 */
final public class MomentModelDelta {
    /**
     * Location or location data changes.
     */
    public LocationFlags location;
    public boolean all;
    public boolean weather;
    public boolean moment;
    public boolean astro;
    public boolean day;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("all=" + this.all + "\n");
        result.append("weather=" + this.weather + "\n");
        result.append("moment=" + this.moment + "\n");
        result.append("astro=" + this.astro + "\n");
        result.append("day=" + this.day);
        return result.toString();
    }
}
