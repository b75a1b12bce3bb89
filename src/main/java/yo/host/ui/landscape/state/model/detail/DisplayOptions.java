/*
 * Layout settings for a list: counts, expansion, scrolling and wrapping; visible defaults to true.
 */
package yo.host.ui.landscape.state.model.detail;

public final class DisplayOptions {
    public int columnCount;
    public boolean expanded;
    public boolean scrollable;
    public int rowCount;
    public boolean visible = true;
    public boolean animated;
    public boolean wrapped;


}
