package rs.lib.gl.ui;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.LayoutAlgorithm;

/**
 * The layout container under the name the TV screen uses.
 */
public class RsFlowContainer extends Container {
    public RsFlowContainer(LayoutAlgorithm layout) {
        super(layout);
    }
}
