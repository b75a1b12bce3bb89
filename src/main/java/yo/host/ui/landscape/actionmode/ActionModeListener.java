package yo.host.ui.landscape.actionmode;

/**
 * What the user does in the landscapes' action mode: its menu actions, or leaving it.
 */
public interface ActionModeListener {
    void onActionModeCanceled();

    void onDeleteClick();

    void onShareClick();

    void onEditClick();

    void onOpenPropsClick();
}
