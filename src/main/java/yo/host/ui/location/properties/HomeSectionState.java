/*
 * Mutable holder for how a home-location section should appear: visibility, whether the current
 * location is used, an icon resource id and a display name. The nested Companion's factory returns
 * a hidden state, and every other field keeps its default: icon 0, name "?" and not using the
 * current location.
 */
package yo.host.ui.location.properties;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HomeSectionState {
    /**
     * The one shared Companion instance, so callers write
     * HomeSectionState.Companion.makeInvisibleState().
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private int iconResId;
    private boolean isUsingCurrentLocation;
    private boolean isVisible;
    /**
     * Defaults to "?" and setName throws on null, so getName never returns null.
     */
    private String name = "?";

    public static final class Companion {
        private Companion() {
        }

        public final HomeSectionState makeInvisibleState() {
            HomeSectionState state = new HomeSectionState();
            state.setVisible(false);
            return state;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isUsingCurrentLocation() {
        return this.isUsingCurrentLocation;
    }

    public final boolean isVisible() {
        return this.isVisible;
    }

    public final void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final void setUsingCurrentLocation(boolean isUsingCurrentLocation) {
        this.isUsingCurrentLocation = isUsingCurrentLocation;
    }

    public final void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    @Override
    public String toString() {
        // Prints the current-location flag under the label "checked"; the icon and name are left
        // out.
        return "visible=" + this.isVisible + ", checked=" + this.isUsingCurrentLocation;
    }
}
