package yo.host.ui.weather;

/**
 * A row of the weather lists that shows a source's weather: its id, name and summary, and the
 * weather once it has loaded (null until then).
 */
public class BaseWeatherItem extends ForecastItem {
    private final String id;
    private String title;
    private CharSequence summary;
    private WeatherIcon2 icon;
    /** The source needs the full version (the row shows a lock until then). */
    private boolean premium;
    /** A drawable shown beside the row, 0 for none. */
    private int iconId;

    public BaseWeatherItem(int position, String id, String title, WeatherIcon2 icon) {
        super(position, "s");
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public final String getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final CharSequence getSummary() {
        return summary;
    }

    public final void setSummary(CharSequence summary) {
        this.summary = summary;
    }

    public final WeatherIcon2 getIcon() {
        return icon;
    }

    public final void setIcon(WeatherIcon2 icon) {
        this.icon = icon;
    }

    public final boolean isPremium() {
        return premium;
    }

    public final void setPremium(boolean premium) {
        this.premium = premium;
    }

    public final int getIconId() {
        return iconId;
    }

    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
