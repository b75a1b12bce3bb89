/*
 * Flags for a selectable item; only enabled can be set at construction, and the rest start false.
 */
package yo.host.ui.landscape.state.model.detail;

public final class SelectionState {
    public boolean enabled;
    public boolean pinned;
    public boolean selected;


    public SelectionState(boolean enabled) {
        this.enabled = enabled;
    }

    public SelectionState() {
    }
}
