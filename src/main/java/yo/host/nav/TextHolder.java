/*
 * Mutable holder for a single string, null until setText is called.
 */
package yo.host.nav;

public final class TextHolder {
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String value) {
        this.text = value;
    }
}
