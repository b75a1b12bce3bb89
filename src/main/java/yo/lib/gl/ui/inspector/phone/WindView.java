/*
 * Arranges the wind readings in a fixed-height row aligned to the right edge: the speed, then the
 * arrow, then the state text. The units text sits under them, starting at the arrow's column when
 * the speed is shown and at the state's column when it is not. The constructor builds the children
 * from the host's font styles and the "arrow1" texture; doLayout places only the visible ones.
 */
package yo.lib.gl.ui.inspector.phone;

import app.main.stage.WeatherSession;

import app.gl.TextureSprite;
import app.text.field.TextField;

import rs.lib.gl.button.Control;

import yo.lib.gl.ui.ArrowControl;

public class WindView extends Control {
    public ArrowControl arrow;
    public TextField speedTxt;
    public TextField stateTxt;
    public TextField unitsTxt;
    private PhoneInspector myHost;

    public WindView(PhoneInspector host) {
        myHost = host;
        speedTxt = new TextField(host.windFontStyle);
        addChild(speedTxt);

        stateTxt = new TextField(host.smallFontStyle);
        stateTxt.alignment = 0;
        addChild(stateTxt);

        unitsTxt = new TextField(host.smallFontStyle);
        unitsTxt.alignment = 0;
        addChild(unitsTxt);

        TextureSprite texture = WeatherSession.current().task.getRegion("arrow1");
        texture.setFiltering(1);
        arrow = new ArrowControl(texture);
        // This is the starting direction until an update sets one.
        arrow.setDirection((float) (Math.PI / 6));
        addChild(arrow);
    }

    @Override
    protected void doLayout() {
        float res = this.getStage().getDisplayController().scale;
        float speedW = speedTxt.isVisible() ? speedTxt.getWidth() : 0;
        float col2W = 0;
        if (stateTxt.isVisible()) {
            // The state column is at least 24 scaled units wide, plus the arrow and a 3-unit gap
            // when the arrow is shown.
            col2W = Math.max(stateTxt.getWidth(), 24*res);
            if (arrow.isVisible()) {
                col2W += arrow.getWidth() + 3*res;
            }
        }
        float col3W = unitsTxt.isVisible() ? unitsTxt.getWidth() : 0;
        float width = getWidth();
        // the state and units texts share one column, so only the wider one counts
        float col1X = width - (speedW + 3 * res + Math.max(col2W, col3W));
        // With width 200, res 1, speed 30, state 20 (padded to 24) plus a 10-wide arrow (37 in
        // all) and units 40, the row starts at 200 - (30 + 3 + 40) = 127.
        float x = col1X;
        if (speedTxt.isVisible()) {
            // Positions are floored to whole pixels.
            speedTxt.setX((float) Math.floor(col1X));
            speedTxt.setY((float) Math.floor(res));
            x = col1X + speedTxt.getWidth() + 2*res;
        }
        if (arrow.isVisible()) {
            arrow.setX((float) Math.floor(x + res));
            x = x + res + (arrow.getWidth() + res + res);
            arrow.setY((float) Math.floor(res));
        }
        float y = res;
        if (stateTxt.isVisible()) {
            stateTxt.setX((float) Math.floor(x));
            stateTxt.setY((float) Math.floor(res));
            y = stateTxt.getHeight() + res;
        }
        if (speedTxt.isVisible()) {
            x = speedTxt.getX() + speedTxt.getWidth() + 3*res;
        }

        if (unitsTxt.isVisible()) {
            unitsTxt.setX((float) Math.floor(x));
            unitsTxt.setY((float) Math.floor(y));
            float h = unitsTxt.getHeight();
            y += h;
        }

        // The height is fixed at 24 scaled units whatever the text heights are.
        this.setHeight(24*res);
    }
}
