/*
 * Models one weather-provider row with a fixed id and name, and a summary and icon that callers
 * may replace after construction.
 */
package yo.host.ui.weather;

public class ProviderItem extends ForecastItem {
    private final String providerId;
    private final String providerName;
    private CharSequence summary;
    private WeatherIcon2 icon;

    public ProviderItem(int position, String id, String name, CharSequence summary) {
        super(position, null, 2, null);
        this.providerId = id;
        this.providerName = name;
        this.summary = summary;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final String getName() {
        return this.providerName;
    }

    public final CharSequence getSummary() {
        return this.summary;
    }

    public final WeatherIcon2 getIcon() {
        return this.icon;
    }

    public final void setSummary(CharSequence charSequence) {
        this.summary = charSequence;
    }

    public final void setIcon(WeatherIcon2 weatherIcon2) {
        this.icon = weatherIcon2;
    }

    @Override
    public String toString() {
        int position = getPosition();
        // Builds a debug string on top of the superclass text; the value printed as type comes
        // from getPosition(), the number WeatherListAdapter uses as view type, and the icon is
        // printed through WeatherIcon2.toString or as null when unset.
        return super.toString() + ", id=" + this.providerId + ", type=" + position + ", name=" + this.providerName + ", w=" + this.icon;
    }
}
