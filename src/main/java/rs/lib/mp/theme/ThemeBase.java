package rs.lib.mp.theme;

import rs.lib.mp.cache.FontSpec;

/**
 * Abstract theme that stores seven font specs for time, am/pm, temperature, medium and small text,
 * each behind a final getter and setter. Subclasses provide dispose to release what they hold.
 */
public abstract class ThemeBase {

  /**
   * Subclasses must implement this, as nothing here releases resources.
   */
  public abstract void dispose();

    public final FontSpec getAmpmFontStyle() {
        return this.ampmFontStyle;
    }

    public final void setAmpmFontStyle(FontSpec ampmFontStyle) {
        this.ampmFontStyle = ampmFontStyle;
    }

    public final FontSpec getMediumFontStyle() {
        return this.mediumFontStyle;
    }

    public final void setMediumFontStyle(FontSpec mediumFontStyle) {
        this.mediumFontStyle = mediumFontStyle;
    }

    public final FontSpec getSmallFontStyle() {
        return this.smallFontStyle;
    }

    public final void setSmallFontStyle(FontSpec smallFontStyle) {
        this.smallFontStyle = smallFontStyle;
    }

    public final FontSpec getSmallFontStyle2() {
        return this.smallFontStyle2;
    }

    public final void setSmallFontStyle2(FontSpec smallFontStyle2) {
        this.smallFontStyle2 = smallFontStyle2;
    }

    public final FontSpec getSmallTimeFontStyle() {
        return this.smallTimeFontStyle;
    }

    public final void setSmallTimeFontStyle(FontSpec smallTimeFontStyle) {
      this.smallTimeFontStyle = smallTimeFontStyle;
    }

    public final FontSpec getTemperatureFontStyle() {
        return this.temperatureFontStyle;
    }

    public final void setTemperatureFontStyle(FontSpec temperatureFontStyle) {
        this.temperatureFontStyle = temperatureFontStyle;
    }

    public final FontSpec getTimeFontStyle() {
        return this.timeFontStyle;
    }

    public final void setTimeFontStyle(FontSpec timeFontStyle) {
        this.timeFontStyle = timeFontStyle;
    }

    /**
     * The fields are public as well as behind accessors, so code can write them directly without
     * the setters; each stays null until something assigns it.
     */
    public FontSpec ampmFontStyle;
    public FontSpec mediumFontStyle;
    public FontSpec smallFontStyle;
    public FontSpec smallFontStyle2;
    public FontSpec smallTimeFontStyle;
    public FontSpec temperatureFontStyle;
    public FontSpec timeFontStyle;
}
