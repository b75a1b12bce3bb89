package yo.activity;

import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.button.Control;

import yo.lib.gl.stage.YoStage;

/**
 * A heart over the landscape, in its area of the screen, from the landscape's share atlas: it
 * shows for its duration, with a shadow of the given alpha.
 */
public class HeartButton extends Control {
    public final String textureId = "heart";
    public float iconWidth;
    private final YoStage stage;
    private final TextureSprite icon;
    private final TextureSprite shadow;
    private float iconScale = 1;
    private long duration;
    private int layer;

    public HeartButton(YoStage stage) {
        this.stage = stage;
        SpriteAtlas atlas = stage.getTextureController().landscapeShareTask.getAtlas();
        shadow = new TextureSprite(atlas.createTextureRegion(textureId));
        shadow.setColor(0);
        addChild(shadow);
        icon = new TextureSprite(atlas.createTextureRegion(textureId));
        addChild(icon);
        iconWidth = icon.getWidth();
    }

    public void setIconScale(float value) {
        iconScale = value;
        invalidate();
    }

    public void setShadowAlpha(float value) {
        shadow.setAlpha(value);
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public void setLayer(int value) {
        layer = value;
    }

    @Override
    protected void doLayout() {
        icon.setScaleX(iconScale);
        icon.setScaleY(iconScale);
        shadow.setScaleX(iconScale);
        shadow.setScaleY(iconScale);
        float w = icon.getWidth() * iconScale;
        float h = icon.getHeight() * iconScale;
        icon.setX(getWidth() / 2 - w / 2);
        icon.setY(getHeight() / 2 - h / 2);
        shadow.setX(icon.getX() + iconScale);
        shadow.setY(icon.getY() + iconScale);
    }
}
