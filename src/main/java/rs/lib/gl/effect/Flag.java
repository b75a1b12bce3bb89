package rs.lib.gl.effect;

import android.os.SystemClock;

import app.gl.Texture;

/**
 * A flag hanging from a pole at the object's origin: its texture flies out along x, mirrored when
 * the wind blows the other way, and waves harder and faster the stronger the wind. The edge at
 * the pole stays still.
 */
public final class Flag extends TexturedStrip {
    private static final int SEGMENTS = 24;
    private final long startMs = SystemClock.uptimeMillis();
    private float width = 1f;
    private float height = 1f;
    private float windSpeed;

    public Flag(Texture texture) {
        super(texture, (SEGMENTS + 1) * 2);
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * m/s along x; the sign gives the side the flag flies to.
     */
    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    @Override
    protected int layoutStrip(float[] v) {
        float speed = Math.min(Math.abs(windSpeed), 20f);
        float side = windSpeed < 0 ? -1f : 1f;
        float amplitude = height * (0.04f + 0.01f * speed);
        double phase = (SystemClock.uptimeMillis() - startMs) / 1000.0 * (2.0 + speed * 0.5);
        int k = 0;
        for (int i = 0; i <= SEGMENTS; i++) {
            float t = i / (float) SEGMENTS;
            float x = t * width * side;
            float dy = (float) (amplitude * t * Math.sin(t * 2.0 * Math.PI * 1.5 - phase));
            v[k++] = x;
            v[k++] = dy;
            v[k++] = t;
            v[k++] = 0f;
            v[k++] = x;
            v[k++] = dy + height;
            v[k++] = t;
            v[k++] = 1f;
        }
        requestFrame();
        return (SEGMENTS + 1) * 2;
    }

    private void requestFrame() {
        if (isGlInitialized()) {
            getRenderer().requestRedraw();
        }
    }
}
