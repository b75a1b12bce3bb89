/*
 * Names the string keys used to look up scheme values, such as the minor colour that DayTile
 * reads, plus one fixed accent colour integer.
 */
package yo.lib.gl.ui;

public class YoUiScheme {

    public final static String HIGHLIGHT_BACKGROUND_COLOR = "highlightColor";
    public final static String DARK_BACKGROUND_ALPHA = "darkBackgroundAlpha";
    public final static String DARK_BACKGROUND_COLOR = "darkBackgroundColor";
    public final static String MINOR_COLOR = "minorColor";
    public final static int ACCENT_COLOR_VALUE = 0xFC5052;
}
