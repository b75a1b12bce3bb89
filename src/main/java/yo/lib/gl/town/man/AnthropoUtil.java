/*
 * Scales child body and head linearly with age: 1 at age 12, plus 0.4 or 0.16 per 8 years.
 */
package yo.lib.gl.town.man;

public final class AnthropoUtil {
    public static final AnthropoUtil INSTANCE = new AnthropoUtil();

    private AnthropoUtil() {
    }

    public final float getInfantScaleForAge(float age) {
        return 1 + (((age - 12) * .4f) / 8);
    }

    public final float getInfantHeadScaleForAge(float age) {
        return 1 + (((age - 12) * .16f) / 8);
    }
}
