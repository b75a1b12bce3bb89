/*
 * Holds weather display settings and formats parameter labels for missing data; apply notifies
 * onChange listeners.
 */
package yo.lib.gl.ui.weather;

import app.event.Signal;

public class WeatherUi {
	public static final String LINE_SPACE = "  ";
    public Signal onChange = new Signal();
	public boolean showNotProvidedParams = true;
	public boolean highlightPwsParams = true;

    public void apply() {
		this.onChange.dispatch(null);
	}

	/**
	 * A null key gives null; notProvided turns Wind into "Wind:  ?"; other keys return the text
	 * unchanged.
	 */
	public String formatErrorText(String originalText, String errorKey) {
		if (errorKey == null) {
			return null;
		}
		if (!"notProvided".equals(errorKey)) {
			return originalText;
		}
		return originalText + ":  ?";
	}

	public boolean skip(String errorKey) {
		if (!"notProvided".equals(errorKey) || this.showNotProvidedParams) {
			return false;
		}
		return true;
	}

	public void dispose() {
	}
}
