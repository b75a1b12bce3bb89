/*
 * Holds a list header row: a fixed title plus an optional action button whose text and visibility
 * can change after creation. The number 5 passed to the superclass is the view type that
 * WeatherListAdapter.onCreateViewHolder renders with its header layout.
 */
package yo.host.ui.weather;

public final class HeaderItem extends ForecastItem {
    private final CharSequence title;
    private String buttonText;
    private boolean buttonVisible;

    public HeaderItem(CharSequence title, String tag) {
        super(5, tag);
        this.title = title;
        this.buttonText = "";
    }

    public final String getButtonText() {
        return this.buttonText;
    }

    public final boolean isButtonVisible() {
        return this.buttonVisible;
    }

    public final CharSequence getTitle() {
        return title;
    }

    public final void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public final void setButtonVisible(boolean setButtonVisible) {
        this.buttonVisible = setButtonVisible;
    }
}
