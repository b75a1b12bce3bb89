/*
 * Holds the appearance settings that ForecastTimeBarView reads while building each cell: layout
 * id, font, text, accent and highlight colors, paddings, alpha level and end rounding. Fields are
 * public and mutable, with defaults applied at construction, and equals compares them all by
 * value.
 */
package yo.notification.forecast;

public class ForecastTimeBarStyle {
    public String fontName;
    public boolean showIcons;
    public boolean showLabels;
    public boolean showTime = true;
    public int topPadding;
    public int bottomPadding;
    public int rowHeight;
    public int labelSize;
    public int layoutId;
    /**
     * Null leaves the temperature text color unset and skips coloring the time label.
     */
    public Integer textColor;
    /**
     * Non-null by default, so cells without a custom style are painted with it unless it is set to
     * null.
     */
    public Integer highlightColor = 0;
    public boolean drawDivider;
    public int spacing = 5;
    public int rightInset;
    public int leftInset;
    public boolean showTemperature = true;
    public boolean hasCustomStyle;
    /**
     * Read only when hasCustomStyle is true; it sets the cell alpha and, at 0.4 or below, the time
     * label alpha.
     */
    public float alphaLevel;
    public int opacity = 75;
    public int cornerRadius = 12;
    public int baseColor;
    public boolean roundedEnds;
    public int maxCells = 10;
    public int accentColor;

    @Override
    public boolean equals(Object o) {
        // Returns true early only for the same instance. Otherwise the fields are compared one
        // by one and all of them must match. A null or foreign o
        // throws on the cast or on field access.
        boolean isEqual = super.equals(o);
        if (isEqual) return isEqual;

        ForecastTimeBarStyle other = (ForecastTimeBarStyle)o;

        isEqual = opacity == other.opacity;
        isEqual = isEqual & cornerRadius == other.cornerRadius;
        isEqual = isEqual & maxCells == other.maxCells;
        isEqual = isEqual & spacing == other.spacing;
        isEqual = isEqual & rightInset == other.rightInset;
        isEqual = isEqual & leftInset == other.leftInset;
        isEqual = isEqual & showTemperature == other.showTemperature;
        isEqual = isEqual & showIcons == other.showIcons;
        isEqual = isEqual & alphaLevel == other.alphaLevel;
        isEqual = isEqual & roundedEnds == other.roundedEnds;
        isEqual = isEqual & labelSize == other.labelSize;
        isEqual = isEqual & showLabels == other.showLabels;
        isEqual = isEqual & accentColor == other.accentColor;
        // fontName must be non-null and equal on both sides, so two styles that both lack a font
        // are equal only as the same instance.
        isEqual = fontName != null && other.fontName != null && fontName.equals(other.fontName) & isEqual;
        isEqual = isEqual & layoutId == other.layoutId;
        isEqual = isEqual & bottomPadding == other.bottomPadding;
        isEqual = isEqual & topPadding == other.topPadding;
        isEqual = isEqual & rowHeight == other.rowHeight;
        // highlightColor and textColor likewise must both be non-null with the same int value on
        // each side.
        isEqual = isEqual & (highlightColor != null && other.highlightColor != null && highlightColor.intValue() == other.highlightColor.intValue()) & isEqual;
        isEqual = isEqual & drawDivider == other.drawDivider;
        isEqual = isEqual & showTime == other.showTime;
        isEqual = isEqual & (textColor != null && other.textColor != null && textColor.intValue() == other.textColor.intValue()) & isEqual;
        isEqual = isEqual & baseColor == other.baseColor;
        isEqual = isEqual & hasCustomStyle == other.hasCustomStyle;

        return isEqual;
    }
}
