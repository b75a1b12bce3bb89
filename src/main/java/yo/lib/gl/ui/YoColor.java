/*
 * Holds shared colour constants as packed RGB integers written in hex without an alpha byte, plus
 * one float alpha for dense HUD backgrounds.
 */
package yo.lib.gl.ui;

public class YoColor {

    public static final int BRAND_COLOR = 0x117EB1;

    public static final int PWS_DATA_COLOR = 0x2643;
    public static final int OUTDATED_WEATHER_COLOR = 0x813D01;
    public static final int ERROR_COLOR = 0xE21D1D;
    public static final int ERROR_COLOR_NOT_PROVIDED = 0x5A5A5A;

    public static final int CALENDAR_WEATHER = 0xD1D5E7;
    public static final int HIGHLIGHT = 0x6A9343;
    /**
     * Has the same value as HIGHLIGHT but is a separate constant, so changing one leaves the other
     * as it is.
     */
    public static final int GREEN_HIGHLIGHT = 0x6A9343;
    public static final int GREEN_DARK_HIGHLIGHT = 0x355219;
    public static final int SALE_HIGHLIGHT = 0xFFA70D;
    public static final int LIGHT_GRAY = 0xCCCCCC;
    public static final int LIVE = 0x2FA900;
    public static final int LIVE_BACKGROUND = 0x82CB66;
    public static final int LIVE_LIGHT = 0x42F000;

    public static final int ORANGE = 0xE7A80E;

    public static final int HOLIDAY_RED = 0xAF1900;
    public static final int HOLIDAY_RED_BACKGROUND = 0xCF7566;
    /**
     * Shares its value with HOLIDAY_RED. Each must be edited on its own.
     */
    public static final int ATTENTION_RED = 0xAF1900;
    /**
     * An alpha fraction in the 0 to 1 range rather than a colour.
     */
    public static final float DENSE_HUD_ALPHA = 0.90f;
    public static final int FOCUS_DAY = 0x2B6794;
    public static final int FOCUS_NIGHT = 0x1B3853;
}
