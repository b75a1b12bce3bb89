/*
 * Choice dialog data that also carries the id of the landscape it concerns.
 */
package yo.host.ui.landscape.state.model;

public final class LandscapeDialogData extends ChoiceDialogData {
    public final String landscapeId;

    public LandscapeDialogData(boolean cancelable, String landscapeId) {
        super(cancelable);
        this.landscapeId = landscapeId;
    }
}
