/*
 * Mutable holder pairing label text with a title and subtitle, both initially empty.
 */
package yo.host.ui.weather.label;

public final class LabelText {
	public CharSequence text;
	public String title = "";
	public String subtitle = "";
}
