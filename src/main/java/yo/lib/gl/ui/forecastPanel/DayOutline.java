/*
 * Draws a thin strip along the bottom edge of the host forecast panel. doAdded must run first,
 * since it reads the stage scale and creates the strip quad. update then stretches the quad to the
 * host's width and puts it on the host's bottom edge.
 */
package yo.lib.gl.ui.forecastPanel;

import app.gl.ColoredQuad;

import rs.lib.mp.display.DisplayObjectContainer;

public class DayOutline extends DisplayObjectContainer {
    private ColoredQuad myBottom;
    private ForecastPanel myHost;
    private ColoredQuad myLeftDayEdge;
    private ColoredQuad myLeftTimeEdge;
    private ColoredQuad myLeftTimeTop;
    private ColoredQuad myRightDayEdge;
    private ColoredQuad myRightTimeEdge;
    private ColoredQuad myRightTimeTop;
    int mySize;
    private ColoredQuad myTimeTop;
    private ColoredQuad myTop;

    public DayOutline(ForecastPanel host) {
        this.myHost = host;
    }

    @Override
    protected void doAdded() {
        super.doAdded();
        // The thickness is truncated to whole units; a scale of 1.75 gives 3.5, which becomes 3.
        this.mySize = (int) (2.0f * getStage().getDisplayController().scale);
        this.myTimeTop = new ColoredQuad();
        this.myTimeTop.setHeight((float) this.mySize);
        addChild(this.myTimeTop);
    }

    public void update() {
        this.myHost.getSelectedTile();
        this.myTimeTop.setX(0.0f);
        this.myTimeTop.setWidth(this.myHost.getWidth());
        // Puts the strip's bottom edge on the host's bottom edge.
        this.myTimeTop.setY(this.myHost.getHeight() - ((float) this.mySize));
    }
}
