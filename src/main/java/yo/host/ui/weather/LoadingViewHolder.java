/*
 * Holds the loading row's view; bind does nothing, so the inflated layout shows unchanged whatever
 * item it is given.
 */
package yo.host.ui.weather;

import android.view.View;

public final class LoadingViewHolder extends ForecastItemHolder {
    private final View loadingView;

    LoadingViewHolder(View loadingView, View view) {
        super(view);
        this.loadingView = loadingView;
    }

    @Override
    public void bind(int position, ForecastItem item) {
        // The loading row has nothing to bind.
    }
}
