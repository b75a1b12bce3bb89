package rs.lib.gl.display;

import rs.lib.gl.layout.LayoutAlgorithm;

/**
 * The layout container under the name overlays and labels use.
 */
public class LayoutContainer extends Container {
    public LayoutContainer() {
        super();
    }

    public LayoutContainer(LayoutAlgorithm layout) {
        super(layout);
    }
}
