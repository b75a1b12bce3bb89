/*
 * Holds a single mutable timestamp in a public long field.
 */
package yo.widget.forecast.remote;

public class ForecastTimestamp {
    public long timestamp;
}
