/*
 * Holds the flags that setUpViews reads to show or hide optional configurator sections.
 */
package yo.widget;

public final class SectionVisibility {
	public boolean fontSectionVisible;
	public boolean locationSwitchVisible;
	public boolean controlsSwitchVisible;
}
