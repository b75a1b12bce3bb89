/*
 * Visibility of a UI element, with an optional label and an animation flag.
 */
package yo.host.ui.landscape.state.model;

public final class VisibilityState {
    public static final Companion Companion = new Companion();
    /**
     * These are shared mutable instances, so a field changed on SHOWN or HIDDEN changes it for
     * every user.
     */
    public static VisibilityState SHOWN = new VisibilityState(true);
    public static VisibilityState HIDDEN = new VisibilityState(false);

    public CharSequence label;
    /**
     * The initializer runs first, and each constructor then overwrites it.
     */
    public boolean visible = true;
    public boolean animated;


    public VisibilityState(boolean visible) {
        this.visible = visible;
    }

    public VisibilityState(boolean visible, String label) {
        this.visible = visible;
        this.label = label;
    }

    /**
     * The label is stored as given; animated stays false in the other constructors.
     */
    public VisibilityState(boolean visible, String label, boolean animated) {
        this(visible, label);
        this.animated = animated;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
