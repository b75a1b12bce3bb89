/*
 * Mutable data for a choice dialog: title, items and the selection.
 */
package yo.host.ui.landscape.state.model;

public class ChoiceDialogData {
    public boolean cancelable;
    public CharSequence[] items;
    public boolean multiChoice;
    public int selectedIndex;
    public String title;

    public ChoiceDialogData(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Leaves cancelable false, and items and title null.
     */
    public ChoiceDialogData() {
    }
}
