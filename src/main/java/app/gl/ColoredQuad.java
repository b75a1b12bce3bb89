/*
 * Draws an untextured quad whose colour comes from per-vertex lights and covers arrays, four
 * floats per vertex. Its size is read back from the bounding box of the vertex positions, and
 * setWidth or setHeight keeps the other side by passing both to setSize. The per-vertex colour
 * setters drop the colour transform and write normalised RGB and alpha with zero lights.
 * updateColorTransform combines the parent's composite transform with its own and writes the
 * result into all four vertices.
 */
package app.gl;

import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MatrixUtil;

public class ColoredQuad
        extends TextureSprite {
    public ColoredQuad() {
        super(null, false, 2, null);
        // 16777215 is 0xFFFFFF, and the quad starts at 1 by 1.
        this.setColor(16777215);
        this.setSize(1.0F, 1.0F);
    }

    @Override
    public float getHeight() {
        // The vertex array holds x,y pairs for the four corners, so the odd slots are y. Corners
        // at y 0, 0, 10 and 10 give a height of 10.
        float[] vertices = this.getVertices();
        if (vertices == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return MatrixUtil.INSTANCE.maxOf4(vertices[1], vertices[3], vertices[5], vertices[7]) - MatrixUtil.INSTANCE.minOf4(vertices[1], vertices[3], vertices[5], vertices[7]);
        }
    }

    @Override
    public float getWidth() {
        float[] vertices = this.getVertices();
        if (vertices == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return MatrixUtil.INSTANCE.maxOf4(vertices[0], vertices[2], vertices[4], vertices[6]) - MatrixUtil.INSTANCE.minOf4(vertices[0], vertices[2], vertices[4], vertices[6]);
        }
    }

    @Override
    public void setHeight(float value) {
        this.setSize(this.getWidth(), value);
    }

    public final void setQuadVertexTransform(int vertexIndex, float[] ct) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ct, "ct");
        // Each vertex owns four consecutive slots, so vertex 2 writes slots 8 to 11.
        int offset = vertexIndex * 4;
        this.getLights()[offset + 0] = 0.0f;
        this.getLights()[offset + 1] = 0.0f;
        this.getLights()[offset + 2] = 0.0f;
        this.getLights()[offset + 3] = 0.0f;
        // Covers take ct[4], ct[5] and ct[6] for the colour slots and ct[3] for the last slot.
        this.getCovers()[offset + 0] = ct[4];
        this.getCovers()[offset + 1] = ct[5];
        this.getCovers()[offset + 2] = ct[6];
        this.getCovers()[offset + 3] = ct[3];
    }

    @Override
    public void setVertexColor(int vertexIndex, int color) {
        // The top byte of color is ignored here, and alpha is fixed at 1.
        this.setVertexColor(vertexIndex, color, 1.0f);
    }

    public final void setVertexColor24(int vertexIndex, int color) {
        this.setColorTransform(null);
        int offset = vertexIndex * 4;
        this.getLights()[offset + 0] = 0.0f;
        this.getLights()[offset + 1] = 0.0f;
        this.getLights()[offset + 2] = 0.0f;
        this.getLights()[offset + 3] = 0.0f;
        // The unsigned shifts keep the sign bit from spreading: 0x80FF0000 gives red 1.0 and alpha
        // 128/255, about 0.5.
        this.getCovers()[offset + 0] = (float) (color >>> 16 & 255) / 255.0f;
        this.getCovers()[offset + 1] = (float) (color >> 8 & 255) / 255.0f;
        this.getCovers()[offset + 2] = (float) (color & 255) / 255.0f;
        this.getCovers()[offset + 3] = (float) (color >>> 24 & 255) / 255.0f;
    }

    @Override
    public void setWidth(float value) {
        this.setSize(value, this.getHeight());
    }

    @Override
    public void updateColorTransform() {
        DisplayObjectContainer parent = this.parent;
        float[] ct;
        if (parent != null) {
            ct = parent.getCompositeColorTransform();
        } else {
            ct = null;
        }

        // Without a parent transform, the quad's own transform is applied directly. With a parent
        // transform but none of its own, the parent's composite is applied unchanged. Only when
        // both exist is their product computed into the composite buffer, which is created as
        // identity once and then reused.
        if (ct == null) {
            ct = this.getColorTransform();
            this.setCompositeColorTransform((float[])null);
        } else if (this.getColorTransform() == null) {
            this.setCompositeColorTransform((float[])null);
        } else {
            if (this.getCompositeColorTransform() == null) {
                this.setCompositeColorTransform(ColorMatrix.identity());
            }

            ct = ColorMatrix.multiply(this.getColorTransform(), ct, this.getCompositeColorTransform());
        }

        // The flag is cleared even when no transform exists, in which case the vertex colours keep
        // whatever the setters last wrote.
        this.isColorTransformInvalid = false;
        if (ct == null) {
            return;
        }

        this.setQuadVertexTransform(0, ct);
        this.setQuadVertexTransform(1, ct);
        this.setQuadVertexTransform(2, ct);
        this.setQuadVertexTransform(3, ct);
    }

    public final void setVertexColor(int vertexIndex, int color, float alpha) {
        this.setColorTransform(null);
        int offset = vertexIndex * 4;
        this.getLights()[offset + 0] = 0.0f;
        this.getLights()[offset + 1] = 0.0f;
        this.getLights()[offset + 2] = 0.0f;
        this.getLights()[offset + 3] = 0.0f;
        this.getCovers()[offset + 0] = (float) (color >>> 16 & 255) / 255.0f;
        this.getCovers()[offset + 1] = (float) (color >> 8 & 255) / 255.0f;
        this.getCovers()[offset + 2] = (float) (color & 255) / 255.0f;
        this.getCovers()[offset + 3] = alpha;
    }
}
