/*
 * Static helpers that build, combine and apply 8-float color transforms, where each channel c maps
 * to c * multiplier + offset. The setters fill an existing array from a packed 0xRRGGBB int,
 * scaling each byte into 0..1, and offsets stay in 0..1 units until applyToColor multiplies them
 * by 255. multiply and scaleColor write into their first array unless a target array is passed.
 * The $default methods fill in omitted trailing arguments by testing mask bits.
 */
package rs.lib.mp.w;

import kotlin.UnsignedKt;

/**
 * Color transform stored as an array of 8 floats:
 * indices 0-3 are the RGBA multipliers, indices 4-7 are the RGBA offsets.
 */
public final class ColorMatrix {
    public static final ColorMatrix INSTANCE = new ColorMatrix();
    public static final ColorMatrix instance = INSTANCE;
    private static final int MATRIX_SIZE = 8;

    private ColorMatrix() {
    }

    /**
     * Returns a new array on each call, so callers may change the result freely.
     */
    public static final float[] identity() {
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    }

    public static final float[] create() {
        return identity();
    }

    /**
     * Applies matrix first and then other, into matrix.
     */
    public static final float[] concat(float[] matrix, float[] other) {
        return multiply(matrix, other);
    }

    // Colouring by multiplying with a color, under the names the callers use.
    public static final void tint(float[] matrix, int color) {
        setFromRgb(matrix, color);
    }

    public static final void colorize(float[] matrix, int color) {
        setFromRgb(matrix, color);
    }

    public static final void setTint(float[] matrix, int color) {
        setFromRgb(matrix, color);
    }

    public static final void setColor(float[] matrix, int color) {
        setFromRgb(matrix, color);
    }

    /**
     * Mask 12 sets bits 4 and 8, so the flag is false and the result is written into resultMatrix.
     */
    public static final float[] scaleColor(float[] resultMatrix, float value) {
        return scaleColor$default(resultMatrix, value, false, null, 12, null);
    }

    /**
     * Alpha is always set to value, not multiplied by it, and the alpha offset is scaled by value.
     * When the flag is false, the RGB multipliers and offsets are copied unchanged; when true,
     * they are scaled as well. Example: identity with value 0.5 and the flag true gives
     * {0.5,0.5,0.5,0.5,0,0,0,0}. Each index reads only its own source value, so writing in place
     * is fine.
     */
    public static final float[] scaleColor(float[] resultMatrix, float value, boolean convertAlphaWhiteToBlack, float[] matrixTo) {
        float[] outMatrix = matrixTo == null ? resultMatrix : matrixTo;
        outMatrix[0] = resultMatrix[0] * (convertAlphaWhiteToBlack ? value : 1.0f);
        outMatrix[1] = resultMatrix[1] * (convertAlphaWhiteToBlack ? value : 1.0f);
        outMatrix[2] = resultMatrix[2] * (convertAlphaWhiteToBlack ? value : 1.0f);
        outMatrix[3] = value;
        outMatrix[4] = resultMatrix[4] * (convertAlphaWhiteToBlack ? value : 1.0f);
        outMatrix[5] = resultMatrix[5] * (convertAlphaWhiteToBlack ? value : 1.0f);
        outMatrix[6] = resultMatrix[6] * (convertAlphaWhiteToBlack ? value : 1.0f);
        outMatrix[7] = resultMatrix[7] * value;
        return outMatrix;
    }

    /**
     * Bit 4 stands for the third parameter and bit 8 for the fourth.
     */
    public static /* synthetic */ float[] scaleColor$default(float[] matrix, float value, boolean convertAlphaWhiteToBlack, float[] matrixTo, int mask, Object marker) {
        if ((mask & 4) != 0) {
            convertAlphaWhiteToBlack = false;
        }
        if ((mask & 8) != 0) {
            matrixTo = null;
        }
        return scaleColor(matrix, value, convertAlphaWhiteToBlack, matrixTo);
    }

    /**
     * Resets the array to identity except for the alpha multiplier.
     */
    public final void setIdentityWithAlpha(float[] matrix, float value) {
        matrix[0] = 1.0f;
        matrix[1] = 1.0f;
        matrix[2] = 1.0f;
        matrix[3] = value;
        matrix[4] = 0.0f;
        matrix[5] = 0.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
    }

    /**
     * A null target gets a new array; otherwise all eight values are overwritten.
     */
    public final float[] copy(float[] resultMatrix, float[] matrixTo) {
        if (matrixTo == null) {
            matrixTo = identity();
        }
        matrixTo[0] = resultMatrix[0];
        matrixTo[1] = resultMatrix[1];
        matrixTo[2] = resultMatrix[2];
        matrixTo[3] = resultMatrix[3];
        matrixTo[4] = resultMatrix[4];
        matrixTo[5] = resultMatrix[5];
        matrixTo[6] = resultMatrix[6];
        matrixTo[7] = resultMatrix[7];
        return matrixTo;
    }

    public static final void setBlend(float[] matrix, int color, int blendAlpha) {
        setBlend$default(matrix, color, blendAlpha, 0.0f, 8, null);
    }

    /**
     * The top byte of blendAlpha is the blend weight ba. The multipliers are each channel of color
     * times (1-ba)/255, and the offsets are each channel of blendAlpha times ba/255. Example:
     * blendAlpha 0x80FFFFFF gives ba = 128/255 ≈ 0.502; with color 0xFF0000 the red multiplier is
     * ≈ 0.498, green and blue are 0, and each RGB offset is ≈ 0.502.
     */
    public static final void setBlend(float[] matrix, int color, int blendAlpha, float alpha) {
        float ba = ((blendAlpha >> 24) & 255) / 255.0f;
        float n = (1 - ba) / 255;
        matrix[0] = (float) (((color >> 16) & 255) * n);
        matrix[1] = (float) (((color >> 8) & 255) * n);
        matrix[2] = (float) ((color & 255) * n);
        matrix[3] = alpha;
        float m = ba / 255;
        matrix[4] = (float) (((blendAlpha >> 16) & 255) * m);
        matrix[5] = (float) (((blendAlpha >> 8) & 255) * m);
        matrix[6] = (float) ((blendAlpha & 255) * m);
        matrix[7] = 0.0f;
    }

    /**
     * The default blendAlpha 16777215 is 0xFFFFFF, whose top byte is 0, so ba is 0, the offsets
     * are 0, and the matrix only multiplies by color.
     */
    public static /* synthetic */ void setBlend$default(float[] matrix, int color, int blendAlpha, float alpha, int mask, Object marker) {
        if ((mask & 4) != 0) {
            blendAlpha = 16777215;
        }
        if ((mask & 8) != 0) {
            alpha = 1.0f;
        }
        setBlend(matrix, color, blendAlpha, alpha);
    }

    public static final float[] multiply(float[] resultMatrix, float[] other) {
        // Mask 4 leaves matrixTo null, so the product overwrites resultMatrix.
        return multiply$default(resultMatrix, other, null, 4, null);
    }

    /**
     * Applies resultMatrix and then other, per channel (c*m1+o1)*m2+o2. Example: multiplier 0.5
     * and offset 0.1 followed by multiplier 2 and offset 0.2 gives multiplier 1.0 and offset 0.4.
     * Each index reads only its own values, so writing in place is fine.
     */
    public static final float[] multiply(float[] resultMatrix, float[] other, float[] matrixTo) {
        if (other == null) {
            return resultMatrix;
        }
        if(resultMatrix == null) {
            return other;
        }
        float[] outMatrix = matrixTo == null ? resultMatrix : matrixTo;
        outMatrix[0] = resultMatrix[0] * other[0];
        outMatrix[1] = resultMatrix[1] * other[1];
        outMatrix[2] = resultMatrix[2] * other[2];
        outMatrix[3] = resultMatrix[3] * other[3];
        outMatrix[4] = resultMatrix[4] * other[0] + other[4];
        outMatrix[5] = resultMatrix[5] * other[1] + other[5];
        outMatrix[6] = resultMatrix[6] * other[2] + other[6];
        outMatrix[7] = resultMatrix[7] * other[3] + other[7];
        return outMatrix;
    }

    public static /* synthetic */ float[] multiply$default(float[] resultMatrix, float[] other, float[] matrixTo, int mask, Object marker) {
        if ((mask & 4) != 0) {
            matrixTo = null;
        }
        return multiply(resultMatrix, other, matrixTo);
    }

    /**
     * Only the multipliers change; the offsets keep their previous values.
     */
    public final void setRgba(float[] matrix, int color, float alpha) {
        matrix[0] = ((float) ((color >> 16) & 255)) / 255.0f;
        matrix[1] = ((float) ((color >> 8) & 255)) / 255.0f;
        matrix[2] = ((float) (color & 255)) / 255.0f;
        matrix[3] = alpha;
    }

    public static final void setOffsetRgb(float[] matrix, int color) {
        // Mask 4 makes the alpha multiplier 1.
        setOffsetRgb$default(matrix, color, 0.0f, 4, null);
    }

    /**
     * The RGB multipliers are zeroed, so every input color maps to the offset color, and only
     * alpha follows the input.
     */
    public static final void setOffsetRgb(float[] matrix, int color, float alpha) {
        matrix[0] = 0;
        matrix[1] = 0;
        matrix[2] = 0;
        matrix[3] = alpha;
        matrix[4] = ((float) ((color >> 16) & 255)) / 255.0f;
        matrix[5] = ((float) ((color >> 8) & 255)) / 255.0f;
        matrix[6] = ((float) (color & 255)) / 255.0f;
        matrix[7] = 0.0f;
    }

    public static /* synthetic */ void setOffsetRgb$default(float[] matrix, int color, float alpha, int mask, Object marker) {
        if ((mask & 4) != 0) {
            alpha = 1.0f;
        }
        setOffsetRgb(matrix, color, alpha);
    }

    /**
     * Only the RGB multipliers change; the alpha multiplier and all offsets stay as they were.
     */
    public final void setRgb(float[] matrix, int color) {
        matrix[0] = ((float) ((color >> 16) & 255)) / 255.0f;
        matrix[1] = ((float) ((color >> 8) & 255)) / 255.0f;
        matrix[2] = ((float) (color & 255)) / 255.0f;
    }

    public static /* synthetic */ void setFromRgb$default(float[] matrix, int color, float alpha, int mask, Object marker) {
        if ((mask & 4) != 0) {
            alpha = 1.0f;
        }
        setFromRgb(matrix, color, alpha);
    }

    public static final void setFromRgb(float[] matrix, int color) {
        setFromRgb$default(matrix, color, 0.0f, 4, null);
    }

    /**
     * Gives pure multiplication by the color with the offsets cleared; for example, 0x808080 gives
     * ≈ 0.502 for each RGB multiplier.
     */
    public static final void setFromRgb(float[] matrix, int color, float alpha) {
        matrix[0] = ((float) ((color >> 16) & 255)) / 255.0f;
        matrix[1] = ((float) ((color >> 8) & 255)) / 255.0f;
        matrix[2] = ((float) (color & 255)) / 255.0f;
        matrix[3] = alpha;
        matrix[4] = 0.0f;
        matrix[5] = 0.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
    }

    public static final void setTintColor(float[] matrix, int color) {
        setTintColor(matrix, color, 1.0f);
    }

    /**
     * Blends linearly toward color by value, clamped to 0..1: the multipliers become 1-v and the
     * offsets color*v, so 0 is identity and 1 is solid color. Example: 0xFF0000 at 0.25 gives
     * multipliers of 0.75 and a red offset of 0.25, with the alpha multiplier fixed at 1.
     */
    public static final void setTintColor(float[] matrix, int color, float value) {
        float clippedValue = Math.max(0.0f, Math.min(1.0f, value));
        float red = ((color >> 16) & 255) / 255.0f;
        float green = ((color >> 8) & 255) / 255.0f;
        float blue = (color & 255) / 255.0f;
        matrix[0] = (1 - clippedValue);
        matrix[1] = (1 - clippedValue);
        matrix[2] = (1 - clippedValue);
        matrix[3] = 1.0f;
        matrix[4] = red * clippedValue;
        matrix[5] = green * clippedValue;
        matrix[6] = blue * clippedValue;
        matrix[7] = 0.0f;
    }

    /**
     * Alpha in both color and matrix is ignored, and the result has a zero top byte. Each channel
     * is rounded with rint, converted to an unsigned value (negative gives 0) and capped at 255.
     * Example: 0x808080 through the 0.25 red tint above gives r = 128*0.75 + 0.25*255 = 159.75 →
     * 160, with g and b at 96.
     */
    public final int applyToColor(int color, float[] matrix) {
        float r = ((color >> 16) & 255) * matrix[0] + matrix[4] * 255;
        float g = ((color >> 8) & 255) * matrix[1] + matrix[5] * 255;
        float b = (color & 255) * matrix[2] + matrix[6] * 255;
        int rLimited = Math.min(255, UnsignedKt.doubleToUInt((float) Math.rint(r)));
        int gLimited = Math.min(255, UnsignedKt.doubleToUInt((float) Math.rint(g)));
        int bLimited = Math.min(255, UnsignedKt.doubleToUInt((float) Math.rint(b)));
        return (rLimited << 16) + (gLimited << 8) + bLimited;
    }
}
