/*
 * The selection is kept in two maps keyed by landscape id, in the order the landscapes were
 * picked. Each change dispatches onItemChanged for the affected row and recomputes the
 * ActionModeState in updateState, which reports the mode as ended when the selection is empty.
 * Menu actions arrive through the listener. Properties and share go out as launch requests of
 * types 5 and 6, which handleLaunchRequest then treats as ending the mode. Delete only asks for
 * confirmation; confirmDeleteSelected does the work.
 */
package yo.host.ui.landscape.actionmode2;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.SystemContext;
import app.event.Signal;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.observable.MutableValue;

import yo.host.ui.landscape.actionmode.ActionModeListener;
import yo.host.ui.landscape.cardimage.LandscapeShare;
import yo.host.ui.landscape.category2.CategoryViewItem;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.host.ui.landscape.state.model.ActionModeState;
import yo.host.ui.landscape.state.model.ChoiceDialogData;
import yo.host.ui.landscape.state.model.LaunchRequest;
import yo.host.ui.landscape.state.model.detail.CategoryState;
import yo.host.ui.landscape.state.model.detail.LandscapeEntry;

/**
 * The selection of the user's own landscapes ("author" and "recent") in action mode: a long press
 * starts it with one landscape, taps add or remove landscapes, and the bar's actions act on the
 * selection. Actions are flags of ActionModeState: 1 properties, 16 share, 4096 delete,
 * 65536 edit; properties, edit and share need exactly one landscape of the author's.
 */
public final class ActionModeController {
    private static final int ACTION_PROPS = 1;
    private static final int ACTION_SHARE = 16;
    private static final int ACTION_DELETE = 4096;
    private static final int ACTION_EDIT = 65536;

    /**
     * Screens to open: type 5 for a landscape's properties, with its id as the uri, and type 6 for
     * sharing, with a stream bundle.
     */
    public final Signal<LaunchRequest> onLaunchRequest = new Signal<>();
    /**
     * Dispatched as true before a delete runs and as false after it.
     */
    public final Signal<Boolean> onBusyChanged = new Signal<>();
    /**
     * One row to redraw, at the index the landscape has in its category.
     */
    public final Signal<LandscapeEntry> onItemChanged = new Signal<>();
    /** The landscapes that a delete removed. */
    public final Signal<List<LandscapeViewItem>> removedItems = new Signal<>();
    private final Signal<ChoiceDialogData> choiceDialogSignal = new Signal<>();
    /**
     * Starts as not started, so a cancel before any selection is ignored.
     */
    private final MutableValue<ActionModeState> actionModeState = new MutableValue<>(new ActionModeState(false));
    private final MutableLiveData<CategoryState> categoryStates = new MutableLiveData<>();
    /** Selected landscapes by id, with their index in their category. */
    private final Map<String, Integer> selectedIndexes = new LinkedHashMap<>();
    private final Map<String, LandscapeViewItem> selectedItems = new LinkedHashMap<>();
    /**
     * Maps a category name to its items; it is used to find rows when the selection is cleared and
     * to remove deleted rows. setCategoryMap replaces it whole.
     */
    private Map<String, CategoryViewItem> categoryMap = new LinkedHashMap<>();
    private EditLandscapeController editController;
    private String selectedLandscapeId;
    private final LandscapeDeleter deleter = new LandscapeDeleter();

    private final ActionModeListener listener = new ActionModeListener() {
        @Override
        public void onActionModeCanceled() {
            ActionModeController.this.onActionModeCanceled();
        }

        @Override
        public void onDeleteClick() {
            ChoiceDialogData dialog = new ChoiceDialogData(true);
            // The count is the selection size at the click; nothing is deleted until
            // confirmDeleteSelected.
            dialog.title = LocaleStrings.formatString("Delete {0} landscapes?", String.valueOf(selectedItems.size()));
            choiceDialogSignal.dispatch(dialog);
        }

        @Override
        public void onShareClick() {
            LandscapeViewItem item = getSingleItem();
            // Share needs exactly one landscape whose info is loaded; otherwise nothing is sent.
            if (item == null || item.landscapeInfo == null) return;
            LaunchRequest request = new LaunchRequest(6, LandscapeShare.createStreamBundle(SystemContext.requireInstance().getContext(), item.landscapeInfo));
            onLaunchRequest.dispatch(request);
        }

        @Override
        public void onEditClick() {
            LandscapeViewItem item = getSingleItem();
            // Edit is ignored while no edit controller is set.
            if (item == null || editController == null) return;
            editController.onEditLandscape(item);
        }

        @Override
        public void onOpenPropsClick() {
            LandscapeViewItem item = getSingleItem();
            if (item == null) return;
            LaunchRequest request = new LaunchRequest(5, null);
            // The landscape id itself is parsed as the uri.
            request.uri = Uri.parse(item.landscapeId);
            onLaunchRequest.dispatch(request);
        }
    };

    public final ActionModeListener getActionModeListener() {
        return listener;
    }

    public final MutableValue<ActionModeState> getActionModeState() {
        return actionModeState;
    }

    public final Signal<ChoiceDialogData> getChoiceDialogSignal() {
        return choiceDialogSignal;
    }

    public final LiveData<CategoryState> getCategoryStateLiveData() {
        return categoryStates;
    }

    public final void setCategoryMap(Map<String, CategoryViewItem> categoryMap) {
        this.categoryMap = categoryMap;
    }

    public final void setEditController(EditLandscapeController controller) {
        this.editController = controller;
    }

    /** The landscape chosen for the location; it can't be deleted. */
    public final void setSelectedLandscapeId(String landscapeId) {
        this.selectedLandscapeId = landscapeId;
    }

    /** Starts action mode with this one landscape selected. */
    public final void selectSingleItem(int index, LandscapeViewItem item) {
        // Clearing first redraws the rows that were selected before, so only this one stays
        // marked.
        clearSelection();
        select(index, item);
        updateState();
    }

    public final void toggleItemSelection(int index, LandscapeViewItem item) {
        // Tapping a selected landscape removes it and tapping any other adds it; the row is
        // redrawn either way.
        if (selectedItems.containsKey(item.landscapeId)) {
            selectedItems.remove(item.landscapeId);
            selectedIndexes.remove(item.landscapeId);
            onItemChanged.dispatch(LandscapeEntry.Companion.createSelected(index, item));
        } else {
            select(index, item);
        }
        updateState();
    }

    private void select(int index, LandscapeViewItem item) {
        selectedItems.put(item.landscapeId, item);
        selectedIndexes.put(item.landscapeId, index);
        onItemChanged.dispatch(LandscapeEntry.Companion.createSelected(index, item));
    }

    private LandscapeViewItem getSingleItem() {
        // Returns null unless exactly one landscape is selected, which limits properties, edit and
        // share to a single landscape.
        return selectedItems.size() == 1 ? selectedItems.values().iterator().next() : null;
    }

    /**
     * For example, one selected author landscape that is not the location's gets edit, properties,
     * share and delete; one recent landscape gets share and delete; two landscapes that include
     * the location's give a started mode with no actions.
     */
    private void updateState() {
        if (selectedItems.isEmpty()) {
            actionModeState.setCurrent(new ActionModeState(false));
            return;
        }
        ActionModeState state = new ActionModeState(true);
        LandscapeViewItem single = getSingleItem();
        if (single != null && "author".equals(single.category)) {
            state.actions.addAction(ACTION_EDIT);
            state.actions.addAction(ACTION_PROPS);
        }
        if (single != null) {
            state.actions.addAction(ACTION_SHARE);
        }
        // Delete is left out while the location's landscape is in the selection; when no location
        // landscape is set, delete is always offered.
        if (selectedLandscapeId == null || !selectedItems.containsKey(selectedLandscapeId)) {
            state.actions.addAction(ACTION_DELETE);
        }
        actionModeState.setCurrent(state);
    }

    private void clearSelection() {
        // Ids are taken before selectedItems is cleared so each old row can still be redrawn; a
        // landscape no longer found in the category map gets no redraw.
        List<String> ids = new ArrayList<>(selectedItems.keySet());
        selectedItems.clear();
        for (String id : ids) {
            Integer index = selectedIndexes.remove(id);
            LandscapeViewItem item = findItem(id);
            if (index != null && item != null) {
                onItemChanged.dispatch(LandscapeEntry.Companion.createSelected(index, item));
            }
        }
        selectedIndexes.clear();
    }

    private LandscapeViewItem findItem(String landscapeId) {
        for (CategoryViewItem category : categoryMap.values()) {
            for (LandscapeViewItem item : category.items) {
                if (item.landscapeId.equals(landscapeId)) return item;
            }
        }
        return null;
    }

    public final void exitActionMode() {
        clearSelection();
        updateState();
    }

    public final void onActionModeCanceled() {
        // Cancel acts only while the mode is started, so repeated cancels publish no new state.
        if (!actionModeState.getCurrent().started) return;
        exitActionMode();
    }

    /** A screen the action mode asked for was opened; the mode ends. */
    public final void handleLaunchRequest(LaunchRequest request) {
        // Only the properties and share screens end the mode; other request types leave the
        // selection as it is.
        if (actionModeState.getCurrent().started && (request.type == 5 || request.type == 6)) {
            exitActionMode();
        }
    }

    /** Deletes the selected landscapes after the user confirmed it. */
    public final void confirmDeleteSelected() {
        if (selectedItems.isEmpty()) return;
        onBusyChanged.dispatch(true);
        List<LandscapeViewItem> removed = new ArrayList<>();
        for (LandscapeViewItem item : new ArrayList<>(selectedItems.values())) {
            // Landscapes without info, or whose delete fails, are skipped but are still dropped
            // from the selection below.
            if (item.landscapeInfo != null && deleter.delete2(item)) {
                removed.add(item);
                CategoryViewItem category = categoryMap.get(item.category);
                if (category != null) {
                    // The index is looked up at removal time, so after an earlier removal in the
                    // same category it is the row's current position: removing original rows 2 and
                    // then 5 reports 2 and then 4.
                    int index = category.items.indexOf(item);
                    if (index != -1) {
                        category.items.remove(index);
                        onItemChanged.dispatch(LandscapeEntry.Companion.createHighlighted(index, item));
                    }
                }
            }
        }
        // The whole selection ends, including landscapes that were not deleted, so the mode
        // closes.
        selectedItems.clear();
        selectedIndexes.clear();
        updateState();
        onBusyChanged.dispatch(false);
        // Listeners hear of removals only when at least one landscape was deleted.
        if (!removed.isEmpty()) {
            removedItems.dispatch(removed);
        }
    }

    /**
     * Detaches every listener from the five signals and from the action-mode state.
     */
    public final void release() {
        onLaunchRequest.removeAll();
        onBusyChanged.removeAll();
        onItemChanged.removeAll();
        removedItems.removeAll();
        choiceDialogSignal.removeAll();
        actionModeState.removeAll();
    }
}
