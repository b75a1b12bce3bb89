package rs.lib.gl.effect;

import app.gl.Texture;

/**
 * A textured ring segment around the object's origin, such as a rainbow: between two angles (in
 * radians, y pointing down) and from radius - width out to radius. The texture's u runs across
 * the ring, inner edge to outer edge.
 */
public final class ArcEffect extends TexturedStrip {
    private static final int SEGMENTS = 64;
    private float radius = 100f;
    private float width = 10f;
    private float startAngle = (float) -Math.PI;
    private float endAngle = 0f;

    public ArcEffect(Texture texture) {
        super(texture, (SEGMENTS + 1) * 2);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setAngles(float startAngle, float endAngle) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    @Override
    protected int layoutStrip(float[] v) {
        float inner = radius - width;
        int k = 0;
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS;
            double a = startAngle + (endAngle - startAngle) * t;
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            v[k++] = cos * inner;
            v[k++] = sin * inner;
            v[k++] = 0f;
            v[k++] = t;
            v[k++] = cos * radius;
            v[k++] = sin * radius;
            v[k++] = 1f;
            v[k++] = t;
        }
        return (SEGMENTS + 1) * 2;
    }
}
