package yo.host.ui.landscape.organizer;

import androidx.lifecycle.Observer;
import androidx.lifecycle.o;

import yo.host.ui.landscape.state.model.detail.CategoryState;

final class CategoryStateForwarder<T> implements Observer<CategoryState> {
    final o liveData;

    @Override
    public final void onChanged(CategoryState landscapeCategoryState) {
        liveData.p(landscapeCategoryState);
    }

    /**
     * Each value received is handed unchanged to the held liveData's p.
     */
    CategoryStateForwarder(o liveData) {
        this.liveData = liveData;
    }
}
