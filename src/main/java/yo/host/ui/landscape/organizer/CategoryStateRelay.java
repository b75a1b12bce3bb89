/*
 * Passes every observed CategoryState straight on to a MediatorLiveData, so the mediator re-emits
 * the same instance, null included.
 */
package yo.host.ui.landscape.organizer;

import androidx.lifecycle.Observer;
import androidx.lifecycle.MediatorLiveData;

import yo.host.ui.landscape.state.model.detail.CategoryState;

final class CategoryStateRelay<T> implements Observer<CategoryState> {
    final MediatorLiveData liveData;

    @Override
    public final void onChanged(CategoryState landscapeCategoryState) {
        // There is no filtering or copying here, so each change, even a repeated one, causes a new
        // emission.
        liveData.setValue(landscapeCategoryState);
    }

    CategoryStateRelay(MediatorLiveData liveData) {
        this.liveData = liveData;
    }
}
