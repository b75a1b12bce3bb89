/*
 * Stateless helpers for small float matrices, reached through the INSTANCE singleton since the
 * constructor is private.
 */
package rs.lib.mp.display;

public final class MatrixUtil {
    public static final MatrixUtil INSTANCE;

    /**
     * Both identities return a fresh array on each call, so callers may write into them.
     */
    public final float[] identity3() {
        return new float[]{1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    }

    public final float[] identity4() {
        return new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    }

    public final float maxOf4(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public final float minOf4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * Widens a 3x3 into a 4x4 with an identity z row and column. Slots 0, 1, 3 and 4 of mat3 land
     * at 0, 1, 4 and 5, and slots 2 and 5 land at 3 and 7. mat3[6..8] are never read, and all 16
     * entries of mat4 are written.
     */
    public final void copyMatrix3To4(float[] mat3, float[] mat4) {
        mat4[15] = 1.0F;
        mat4[14] = 0.0F;
        mat4[13] = 0.0F;
        mat4[12] = 0.0F;
        mat4[11] = 0.0F;
        mat4[10] = 1.0F;
        mat4[9] = 0.0F;
        mat4[8] = 0.0F;
        mat4[7] = mat3[5];
        mat4[6] = 0.0F;
        mat4[5] = mat3[4];
        mat4[4] = mat3[3];
        mat4[3] = mat3[2];
        mat4[2] = 0.0F;
        mat4[1] = mat3[1];
        mat4[0] = mat3[0];
    }

    private MatrixUtil() {
    }

    static {
        INSTANCE = new MatrixUtil();
    }
}
