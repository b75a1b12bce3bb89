package rs.lib.gl.ui;

import rs.lib.gl.display.Container;
import rs.lib.gl.layout.LayoutAlgorithm;

/**
 * The layout container under the name the weather panels use.
 */
public class BaseWeatherItem extends Container {
    public BaseWeatherItem(LayoutAlgorithm layout) {
        super(layout);
    }
}
