/*
 * Error code that LoadShowcaseTask passes to errorFinish when a version update fails.
 */
package yo.lib.model.landscape;

public final class LoadShowcaseTaskKt {
    public static final String ERROR_VERSION_UPDATE = "versionUpdateError";
}
