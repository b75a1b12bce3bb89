/*
 * Display name and description of a landscape, both null until assigned.
 */
package yo.host.ui.landscape.state.model.detail;

public final class LandscapeLabels {
    public String description;
    public String name;

}
