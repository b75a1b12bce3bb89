/*
 * Provides a content-less button placed between day tiles. It hides itself while selected and
 * shows otherwise, and it always draws its default skin whatever its selection state.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.button.Button;
import rs.lib.mp.display.DisplayObject;

public class DayTileSeparator extends Button {
    public DisplayObject selectedSkin;
    private boolean myIsSelected = false;

    public DayTileSeparator() {
        // The button has no content container.
        super(null);
    }

    public void setSelected(boolean isSelected) {
        if (this.myIsSelected != isSelected) {
            this.myIsSelected = isSelected;
            setVisible(!isSelected);
            invalidateAll();
        }
    }

    @Override
    protected void doInit() {
    }

    @Override
    protected DisplayObject doPickSkin() {
        return this.myDefaultSkin;
    }
}
