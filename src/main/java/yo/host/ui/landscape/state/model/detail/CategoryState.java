/*
 * Per-category status: id, list position, and downloaded and unlocked flags.
 */
package yo.host.ui.landscape.state.model.detail;

public final class CategoryState {
    public String categoryId;
    public boolean downloaded;
    public int position;
    public boolean unlocked;

    public CategoryState(String categoryId) {
        this.categoryId = categoryId;
        // Position starts at -1 rather than 0, and both flags start false.
        this.position = -1;
    }
}
