/*
 * Creates a flat coloured quad named "pin" as the landscape marker. Its width and height are
 * vector sizes, by default 20 by 8, multiplied by the landscape vector scale. The pivot is at the
 * bottom left, so the quad rises above its position. The size and colour are read only when the
 * display object is created.
 */
package yo.lib.gl.town.waitarea;

import app.gl.ColoredQuad;

import rs.lib.mp.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;

public final class MarkPart extends LandscapePart {
    private int color;
    private float vectorHeight;
    private float vectorWidth;

    public MarkPart(String path) {
        super(path);
        this.vectorWidth = 20.0f;
        this.vectorHeight = 8.0f;
        this.color = 3313633;
    }

    public final float getVectorWidth() {
        return this.vectorWidth;
    }

    public final void setVectorWidth(float vectorWidth) {
        this.vectorWidth = vectorWidth;
    }

    public final float getVectorHeight() {
        return this.vectorHeight;
    }

    public final void setVectorHeight(float vectorHeight) {
        this.vectorHeight = vectorHeight;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    @Override
    protected DisplayObject doCreateDob() {
        float vectorScale = getVectorScale();
        ColoredQuad quad = new ColoredQuad();
        quad.name = "pin";
        quad.setColor(this.color);
        quad.setSize(this.vectorWidth * vectorScale, this.vectorHeight * vectorScale);
        quad.setPivotX(0.0f);
        quad.setPivotY(quad.getHeight());
        return quad;
    }
}
