/*
 * Title of a category, plus whether it is currently selected.
 */
package yo.host.ui.landscape.state.model.detail;

public final class CategoryInfo {
    public boolean selected;
    public String title;

}
