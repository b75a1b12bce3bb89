/*
 * Edits 2D affine matrices kept in six-float arrays with rows (m[0], m[1], m[2]) and (m[3], m[4],
 * m[5]), the third column holding the translation. rotate, scale and skew multiply on the left, so
 * they also transform the existing translation, while translate adds to it directly.
 */
package app.gl;

public final class Matrix3x2 {
    public static final Matrix3x2 INSTANCE = new Matrix3x2();

    private Matrix3x2() {
    }

    public final void identity(float[] m) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        m[0] = 1.0f;
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = 0.0f;
        m[4] = 1.0f;
        m[5] = 0.0f;
    }

    public final void invert(float[] src, float[] dst) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(src, "src");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dst, "dst");
        // Handles only scale plus translation and ignores m[1] and m[3]: sx 2 and tx 10 give 0.5
        // and -5. dst[2] and dst[5] are computed before dst[0] and dst[4], so src and dst may be
        // the same array.
        dst[2] = (-src[2]) / src[0];
        dst[0] = 1.0f / src[0];
        dst[1] = 0.0f;
        dst[3] = 0.0f;
        dst[5] = (-src[5]) / src[4];
        dst[4] = 1.0f / src[4];
    }

    public final void rotate(float[] m, float sin, float cos) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        float a = m[0];
        float b = m[3];
        float c = m[1];
        float d = m[4];
        float tx = m[2];
        float ty = m[5];
        // Rotates around the origin after the existing transform: sin 1 and cos 0 turn translation
        // (3, 0) into (0, 3).
        m[0] = (a * cos) - (b * sin);
        m[3] = (a * sin) + (b * cos);
        m[1] = (c * cos) - (d * sin);
        m[4] = (c * sin) + (d * cos);
        m[2] = (tx * cos) - (ty * sin);
        m[5] = (tx * sin) + (ty * cos);
    }

    public final void scale(float[] m, float sx, float sy) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        m[0] = m[0] * sx;
        m[3] = m[3] * sy;
        m[1] = m[1] * sx;
        m[4] = m[4] * sy;
        m[2] = m[2] * sx;
        m[5] = m[5] * sy;
    }

    public final void set(float[] m, float a, float b, float c, float d, float tx, float ty) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        // Arguments given in column order a, b, c, d, tx, ty land in slots 0, 3, 1, 4, 2, 5.
        m[0] = a;
        m[3] = b;
        m[1] = c;
        m[4] = d;
        m[2] = tx;
        m[5] = ty;
    }

    public final void skew(float[] m, float skewX, float skewY) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        // Left-multiplies by the matrix with rows (cos skewY, -sin skewX) and (sin skewY, cos
        // skewX), with angles in radians.
        float sinX = (float) Math.sin(skewX);
        float cosX = (float) Math.cos(skewX);
        float sinY = (float) Math.sin(skewY);
        float cosY = (float) Math.cos(skewY);
        float a = m[0];
        float b = m[3];
        float c = m[1];
        float d = m[4];
        float tx = m[2];
        float ty = m[5];
        set(m, (a * cosY) - (b * sinX), (a * sinY) + (b * cosX), (c * cosY) - (d * sinX), (c * sinY) + (d * cosX), (tx * cosY) - (ty * sinX), (tx * sinY) + (ty * cosX));
    }

    public final void translate(float[] m, float dx, float dy) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(m, "m");
        m[2] = m[2] + dx;
        m[5] = m[5] + dy;
    }
}
