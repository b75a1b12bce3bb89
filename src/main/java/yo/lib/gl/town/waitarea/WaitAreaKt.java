/*
 * Holds the package-wide showMarks flag, which setShowMarks switches.
 */
package yo.lib.gl.town.waitarea;

public final class WaitAreaKt {

    static boolean showMarks;

    public static final void setShowMarks(boolean showMarks) {
        WaitAreaKt.showMarks = showMarks;
    }
}
