/*
 * Mutable holder for one landscape season option: its name plus visible and enabled flags, both
 * false until set.
 */
package yo.host.ui.location.properties;

import kotlin.jvm.internal.Intrinsics;

public final class LandscapeSeasonState {
    private boolean isEnabled;
    private boolean isVisible;
    /**
     * Starts as an empty string, and setSeasonName throws on null, so getSeasonName never returns
     * null.
     */
    private String seasonName = "";

    public final String getSeasonName() {
        return this.seasonName;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final boolean isVisible() {
        return this.isVisible;
    }

    public final void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public final void setSeasonName(String seasonName) {
        Intrinsics.checkNotNullParameter(seasonName, "<set-?>");
        this.seasonName = seasonName;
    }

    public final void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
