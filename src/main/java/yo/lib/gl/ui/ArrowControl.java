/*
 * Wraps a sprite as a square control whose side is the sprite's larger dimension, centring the
 * sprite so setDirection turns it about its middle; a 30×20 sprite gives a 30×30 control with the
 * sprite centred at 15,15.
 */
package yo.lib.gl.ui;

import app.gl.TextureSprite;

import rs.lib.gl.button.Control;

public class ArrowControl extends Control {
    private TextureSprite myImage;

    public ArrowControl(TextureSprite image) {
        myImage = image;
        float size = Math.max(image.getWidth(), image.getHeight());
        setSize(size, size);
        image.setPivotX((float)Math.floor(image.getWidth() / 2 / image.getScaleX()));
        image.setPivotY((float)Math.floor(image.getHeight() / 2 / image.getScaleY()));
        image.setX((float)Math.floor(size / 2));
        image.setY((float)Math.floor(size / 2));

        addChild(image);
    }

    public TextureSprite getImage() {
        return myImage;
    }
    public void setDirection(float value) {
        // Adding π turns the sprite half a turn beyond the given angle in radians.
        myImage.setRotation((float)(value + Math.PI));
    }
}
