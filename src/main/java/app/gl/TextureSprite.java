package app.gl;

import java.util.ArrayList;

import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A display object that draws one texture frame as a four-corner quad. Per-corner data lives in
 * flat arrays: vertices holds x and y for four corners, and lights and covers hold four values per
 * corner, filled either from a packed RGB color or from the composite color transform. getWidth
 * and getHeight always report the frame size times the sprite's scale, while setSize, setWidth and
 * setHeight write corner positions into vertices instead. Adding the sprite to the display tree
 * requires its base texture to be registered with its texture manager.
 */
public class TextureSprite extends DisplayObjectContainer {
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    public static final int BLEND_NORMAL = 0;
    public static final int BLEND_SCREEN = 1;
    /**
     * FILTER_DEFAULT (-1) makes the sprite defer to its base texture; see getFiltering.
     */
    public static final int FILTER_BILINEAR = 1;
    public static final int FILTER_DEFAULT = -1;
    public static final int FILTER_NEAREST = 0;
    public static final int FILTER_TRILINEAR = 2;
    /**
     * When true, setTexture leaves the scale alone whatever hackScale the base texture has.
     */
    private final boolean ignoreTextureScaleHack;
    public int blendMode;
    /**
     * Four values per corner taken from entries 4 to 7 of a color transform; all zero to start.
     */
    private float[] covers;
    private int filtering;
    private boolean keepAspectRatio;
    /**
     * Four values per corner taken from entries 0 to 3 of a color transform or from
     * setVertexColor; all 1 to start.
     */
    private float[] lights;
    private TextureFrame texture;
    /**
     * Null until the first corner is written, then eight floats holding x and y for corners 0 to
     * 3.
     */
    private float[] vertices;

    public TextureSprite(TextureFrame texture) {
        // Mask 2 marks ignoreTextureScaleHack as omitted, so it becomes false.
        this(texture, false, 2, (DefaultConstructorMarker)null);
    }

    public TextureSprite(TextureFrame texture, boolean ignoreTextureScaleHack) {
        this.ignoreTextureScaleHack = ignoreTextureScaleHack;
        this.texture = texture;
        this.lights = new float[]{1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
        this.covers = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        this.filtering = -1;
        this.blendMode = 0;
        this.isRenderable = true;
    }

    public final float[] debugGetCovers() {
        return this.covers;
    }

    public final float[] debugGetLights() {
        return this.lights;
    }

    @Override
    protected void doAdded() {
        TextureFrame frame = this.texture;
        Texture baseTexture;
        if (frame != null) {
            baseTexture = frame.getBaseTexture();
            if (!baseTexture.getTextureManager().isRegistered(baseTexture)) {
                ArrayList<Texture> textures = baseTexture.getTextureManager().getTextures();
                int size = textures.size();

                String textureList = "";
                StringBuilder builder;
                for (int i = 0; i < size; i++) {
                    Texture registered = textures.get(i);
                    builder = new StringBuilder();
                    builder.append(textureList);
                    builder.append("texture, path=");
                    builder.append(registered.getPath());
                    builder.append(", hash=");
                    builder.append(registered.hashCode());
                    builder.append("\n");
                    textureList = builder.toString();
                }

                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("texture is not registered, texture.path=");
                messageBuilder.append(baseTexture.getPath());
                messageBuilder.append(", disposed=");
                messageBuilder.append(baseTexture.isDisposed());
                messageBuilder.append(", baseTexture=");
                messageBuilder.append(baseTexture.hashCode());
                String message = messageBuilder.toString();
                builder = new StringBuilder();
                builder.append(message);
                builder.append("\ntextures...\n");
                builder.append(textureList);
                throw new RuntimeException(builder.toString());
            }
        }

        super.doAdded();
    }

    public final float[] getCovers() {
        return this.covers;
    }

    /**
     * An explicit filtering value wins. A value of -1 falls back to the base texture's filtering,
     * and if that is also -1 or there is no frame, the result is 0, FILTER_NEAREST.
     */
    public final int getFiltering() {
        int filtering = this.filtering;
        if (filtering == -1) {
            TextureFrame frame = this.texture;
            int result = 0;
            if (frame != null) {
                Texture baseTexture = frame.getBaseTexture();
                if (baseTexture.getFiltering() != -1) {
                    result = baseTexture.getFiltering();
                }
            }

            return result;
        }

        return filtering;
    }

    public float getHeight() {
        float height = 0.0F;
        TextureFrame frame = this.texture;
        if (frame != null) {
            Rect2 size = frame.getSize();
            if (size != null) {
                // The absolute value keeps the height positive when the scale is negative, as for
                // a flipped sprite.
                height = (float)Math.abs(this.getScaleY() * size.getHeight());
            }
        }

        return height;
    }

    public final boolean getIgnoreTextureScaleHack() {
        return this.ignoreTextureScaleHack;
    }

    public final boolean getKeepAspectRatio() {
        return this.keepAspectRatio;
    }

    public final float[] getLights() {
        return this.lights;
    }

    public final TextureFrame getTexture() {
        return this.texture;
    }

    public final float[] getVertices() {
        return this.vertices;
    }

    public float getWidth() {
        float width = 0.0F;
        TextureFrame frame = this.texture;
        if (frame != null) {
            Rect2 size = frame.getSize();
            if (size != null) {
                width = (float)Math.abs(this.getScaleX() * size.getWidth());
            }
        }

        return width;
    }

    @Override
    public boolean hitTest(float x, float y) {
        // With no hit rect, the test is strictly inside the frame rectangle starting at (0,0), so
        // points on the edges miss. With no frame or no size, the scaled width and height are both
        // 0, so no point hits.
        if (this.getHitRect() != null) {
            return super.hitTest(x, y);
        } else {
            float width = this.getWidth();
            float height = this.getHeight();
            TextureFrame frame = this.texture;
            if (frame != null) {
                Rect2 size = frame.getSize();
                if (size != null) {
                    // Hit area uses the unscaled frame size
                    width = size.getWidth();
                    height = size.getHeight();
                }
            }

            boolean hit;
            if (x > 0.0F && x < width + 0.0F && y > 0.0F && y < height + 0.0F) {
                hit = true;
            } else {
                hit = false;
            }

            return hit;
        }
    }

    public final void setCovers(float[] covers) {
        this.covers = covers;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    /**
     * Rewrites all four corners as a box from (0,0), using the frame-derived width and the given
     * height.
     */
    public void setHeight(float height) {
        float width = this.getWidth();
        this.setVertexPosition(0, 0.0F, 0.0F);
        this.setVertexPosition(1, width, 0.0F);
        this.setVertexPosition(2, width, height);
        this.setVertexPosition(3, 0.0F, height);
    }

    public final void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public final void setLights(float[] lights) {
        this.lights = lights;
    }

    public final void setSize(float width, float height) {
        this.setVertexPosition(0, 0.0F, 0.0F);
        this.setVertexPosition(1, width, 0.0F);
        this.setVertexPosition(2, width, height);
        this.setVertexPosition(3, 0.0F, height);
    }

    /**
     * Does nothing for an equal frame. Otherwise, unless the hack is ignored, a base texture
     * hackScale other than 1 overwrites both scales; with a hackScale of 1 the current scale is
     * kept.
     */
    public final void setTexture(TextureFrame texture) {
        if (Intrinsics.areEqual(this.texture, texture)) {
            return;
        }

        if (texture != null && !this.ignoreTextureScaleHack) {
            float hackScale = texture.getBaseTexture().getHackScale();
            if (hackScale != 1.0F) {
                this.setScaleX(hackScale);
                this.setScaleY(hackScale);
            }
        }

        this.texture = texture;
    }

    public void setVertexColor(int vertexIndex, int color) {
        // Corner i uses slots 4i to 4i+3. For example, 0xFF8000 gives lights of 1.0, about 0.502,
        // 0.0 and 1.0, because alpha is forced to 1, and it clears the matching covers.
        int offset = vertexIndex * 4;
        this.lights[offset + 0] = (float)(color >>> 16 & 255) / 255.0F;
        this.lights[offset + 1] = (float)(color >> 8 & 255) / 255.0F;
        this.lights[offset + 2] = (float)(color & 255) / 255.0F;
        this.lights[offset + 3] = 1.0F;
        this.covers[offset + 0] = 0.0F;
        this.covers[offset + 1] = 0.0F;
        this.covers[offset + 2] = 0.0F;
        this.covers[offset + 3] = 0.0F;
    }

    public final void setVertexColorTransform(int vertexIndex, float[] colorTransform) {
        int offset = vertexIndex * 4;
        this.lights[offset + 0] = colorTransform[0];
        this.lights[offset + 1] = colorTransform[1];
        this.lights[offset + 2] = colorTransform[2];
        this.lights[offset + 3] = colorTransform[3];
        this.covers[offset + 0] = colorTransform[4];
        this.covers[offset + 1] = colorTransform[5];
        this.covers[offset + 2] = colorTransform[6];
        this.covers[offset + 3] = colorTransform[7];
    }

    public final void setVertexPosition(int vertexIndex, float x, float y) {
        // Corner i is stored at slots 2i and 2i+1; the array is created lazily with zeros, so
        // corners never written sit at (0,0).
        float[] vertices;
        if (this.vertices == null) {
            this.vertices = new float[8];
        }

        vertices = this.vertices;
        int offset = vertexIndex * 2;
        vertices[offset + 0] = x;
        vertices[offset + 1] = y;
    }

    public final void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    /**
     * With keepAspectRatio on and a nonzero current width, the height scales by the new width over
     * the current width: going from 100 to 200 wide with a height of 50 gives a height of 100.
     * Corner 0 is not written, so it keeps its earlier value or (0,0).
     */
    public void setWidth(float width) {
        float ratio;
        if (this.keepAspectRatio && this.getWidth() != 0.0F) {
            ratio = width / this.getWidth();
        } else {
            ratio = 1.0F;
        }

        float height = this.getHeight() * ratio;
        this.setVertexPosition(1, width, 0.0F);
        this.setVertexPosition(2, width, height);
        this.setVertexPosition(3, 0.0F, height);
    }

    @Override
    public void updateColorTransform() {
        DisplayObjectContainer parent = this.parent;
        float[] parentTransform;
        if (parent != null) {
            parentTransform = parent.getCompositeColorTransform();
        } else {
            parentTransform = null;
        }

        float[] transform;
        if (parentTransform == null) {
            transform = this.getColorTransform();
            this.setCompositeColorTransform((float[])null);
        } else if (this.getColorTransform() == null) {
            this.setCompositeColorTransform((float[])null);
            transform = parentTransform;
        } else {
            if (this.getCompositeColorTransform() == null) {
                this.setCompositeColorTransform(ColorMatrix.identity());
            }

            transform = ColorMatrix.multiply(this.getColorTransform(), parentTransform, this.getCompositeColorTransform());
        }

        this.isColorTransformInvalid = false;
        if (transform != null) {
            this.setVertexColorTransform(0, transform);
            this.setVertexColorTransform(1, transform);
            this.setVertexColorTransform(2, transform);
            this.setVertexColorTransform(3, transform);
        }
    }

    // Default-argument bridge: bit 2 of the mask means ignoreTextureScaleHack was omitted
    public TextureSprite(TextureFrame texture, boolean ignoreTextureScaleHack, int mask, DefaultConstructorMarker marker) {
        this(texture, (mask & 2) != 0 ? false : ignoreTextureScaleHack);
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
