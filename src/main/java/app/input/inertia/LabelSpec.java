/*
 * Holds a label's title, subtitle, text and highlight flag as public fields.
 */
package app.input.inertia;

public class LabelSpec {
    public boolean highlighted;
    public CharSequence text;
    public String title;
    public String subtitle;

    public LabelSpec(String top, String bottom) {
        this.title = top;
        this.subtitle = bottom;
    }

}
