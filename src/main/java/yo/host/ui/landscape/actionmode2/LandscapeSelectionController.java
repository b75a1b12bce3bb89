package yo.host.ui.landscape.actionmode2;

import app.event.ObservableProperty;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.locale.LocaleStrings;

import yo.host.ui.landscape.state.model.ChoiceDialogData;
import yo.host.ui.landscape.state.model.detail.CategoryInfo;

public final class LandscapeSelectionController {
    public static final Companion COMPANION = new Companion();
    public boolean changed;
    public boolean useDescription;
    public boolean applied;
    private int mode;
    private Function0<Unit> pendingCallback;
    public String title = "";
    public final ObservableProperty<CategoryInfo> infoState = new ObservableProperty<>(new CategoryInfo());
    public final ObservableProperty<ChoiceDialogData> dataState = new ObservableProperty<>(new ChoiceDialogData(false));

    /**
     * Index 0 is the title and index 1 the translated phrase; these indexes are the mode values.
     */
    private final CharSequence[] getOptions() {
        return new CharSequence[]{this.title, LocaleStrings.translate("Everywhere I go")};
    }

    /**
     * The title is set only when useDescription is true, but notifyChanged overwrites it in every
     * case.
     */
    private final CategoryInfo buildInfo() {
        CategoryInfo categoryInfo = new CategoryInfo();
        categoryInfo.selected = this.useDescription;
        if (categoryInfo.selected) {
            categoryInfo.title = getSelectedLabel();
        }
        return categoryInfo;
    }

    private final String getSelectedLabel() {
        CharSequence[] options = getOptions();
        return (this.mode == 0 ? options[0] : options[1]).toString();
    }

    private final void notifyChanged() {
        CategoryInfo buildInfo = buildInfo();
        buildInfo.title = getSelectedLabel();
        this.infoState.setValue(buildInfo);
    }

    public final void reset() {
        this.infoState.removeAll();
        this.dataState.removeAll();
        this.pendingCallback = null;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void refresh() {
        notifyChanged();
        this.pendingCallback = null;
    }

    public final void select(int index) {
        ChoiceDialogData choiceDialogData = (ChoiceDialogData)this.dataState.getValue();
        if (choiceDialogData == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            // Compares against the dialog's index from before this pick, so a selectedIndex of 0
            // and an index of 1 give changed = true.
            this.changed = choiceDialogData.selectedIndex != index;
            setMode(index);
            this.applied = true;

            boolean isSingleChoice = !choiceDialogData.multiChoice;

            if (isSingleChoice) {
                // Once a pick is made, a single-choice dialog can no longer be cancelled.
                choiceDialogData.cancelable = false;
            }

            if (!isSingleChoice && this.changed) {
                // Only multi-choice data records the new index; single-choice data keeps its old
                // selectedIndex even though mode changes.
                choiceDialogData.selectedIndex = index;
            }

            // Republishes the same object after changing it in place.
            this.dataState.setValue(choiceDialogData);
            if (isSingleChoice) {
                Function0<Unit> callback = this.pendingCallback;
                if (callback != null) {
                    callback.invoke();
                    this.pendingCallback = null;
                }
            }
        }
    }

    public final void confirm() {
        ChoiceDialogData choiceDialogData = (ChoiceDialogData)this.dataState.getValue();
        if (choiceDialogData == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            int selectedIndex = choiceDialogData.selectedIndex;
            choiceDialogData.cancelable = false;
            this.dataState.setValue(choiceDialogData);
            // Unlike select, this compares the current mode with the dialog's index, and does so
            // before setMode overwrites the mode.
            this.changed = this.mode != selectedIndex;
            setMode(selectedIndex);
            Function0<Unit> callback = this.pendingCallback;
            if (callback != null) {
                callback.invoke();
                this.pendingCallback = null;
            }
        }
    }

    public final void prepareNew() {
        ChoiceDialogData choiceDialogData = new ChoiceDialogData();
        choiceDialogData.cancelable = true;
        choiceDialogData.multiChoice = false;
        // The new dialog preselects the current mode, which is 0 until setMode has been called.
        choiceDialogData.selectedIndex = this.mode;
        choiceDialogData.items = this.getOptions();
        this.dataState.setValue(choiceDialogData);
    }

    public final void update() {
        notifyChanged();
        return;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.notifyChanged();
        return;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
