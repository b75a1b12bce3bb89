/*
 * Panel display mode as an int: 0 hidden, 1 collapsed, 2 expanded. Instances are built only
 * through the companion factories and never change mode afterwards.
 */
package yo.host.ui.landscape.state.model;

public final class PanelState {
    public static final Companion Companion = new Companion();
    private int mode;

    public final boolean isExpanded() {
        return this.mode == 2;
    }

    public final boolean isCollapsed() {
        return mode == 1;
    }

    /**
     * The constructor is private, so modes outside 0 to 2 cannot be created; a hidden panel
     * answers false to both queries.
     */
    private PanelState(int mode) {
        this.mode = mode;
    }

    public static final class Companion {
        private Companion() {
        }

        public final PanelState createHidden() {
            return new PanelState(0);
        }

        public final PanelState createCollapsed() {
            return new PanelState(1);
        }

        public final PanelState createExpanded() {
            return new PanelState(2);
        }
    }
}
