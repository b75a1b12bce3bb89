/*
 * Reacts to an event by wiring up weather loading for the radar fragment: it selects the
 * fragment's location, initializes views and starts the helper's load. Callbacks then drive the
 * time-line seek bar's state: LOADING_WEATHER through LoadingStateAction, LOADED when the helper's
 * loaded state fires, and ERROR_LOADING_WEATHER when ErrorLoadingAction calls onLoadFailed.
 */
package yo.radar;

import app.core.DebugLog;
import app.core.SystemContext;

import kotlin.Unit;

import rs.lib.mp.x.EventListener;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;
import yo.radar.view.TimeLineSeekBar;

class RadarSetupListener implements EventListener<Object> {
    final RadarFragment fragment;

    RadarSetupListener(RadarFragment fragment) {
        this.fragment = fragment;
    }

    // Switches the seek bar to the loading state; called from LoadingStateAction.
    static Unit showLoadingState(TimeLineSeekBar bar) {
        bar.setState(TimeLineSeekBar.State.LOADING_WEATHER);
        return null;
    }

    @Override
    public void onEvent(Object event) {
        CommonUtils.throwIfNull(fragment.radarModel, "myTileOverlayController is null already");
        // With no radar model, this logs an exception that records whether the system context is
        // running, then stops without loading.
        if (this.fragment.radarModel == null) {
            boolean isMain = SystemContext.requireInstance().isRunning();
            String message = String.format("%s, isMain=%b", "myTileOverlayController is null already", Boolean.valueOf(isMain));
            DebugLog.logException(new IllegalStateException(message));
            return;
        }
        // Fewer than two time moments give no time range to build cells over, so nothing is set
        // up.
        if (this.fragment.radarModel.getTimeMoments().size() <= 1) {
            return;
        }
        LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
        LocationSelector location = new LocationSelector(locationManager, "radar");
        location.select(this.fragment.locationId);
        this.fragment.radarHelper.location = location;
        this.fragment.initRadarViews();
        this.fragment.updateLegendHeight();
        TimeLineSeekBar seekBar = this.fragment.timeControlBar.getTimeLineSeekBar();
        // The start callback is set before loadWeather, which invokes it first, so the seek bar
        // shows loading as soon as the load begins.
        this.fragment.radarHelper.setStartCallback(new LoadingStateAction(seekBar));
        this.fragment.radarHelper.loadWeather();
        this.fragment.playButton.reset();
        this.fragment.radarHelper.setErrorCallback(new ErrorLoadingAction(this));
        Boolean alreadyLoaded = this.fragment.radarHelper.getLoadedState().getValue();
        // If the weather is already loaded, the fragment leaves loading mode at once. Otherwise a
        // listener waits for the loaded state, and setLoading is not called here.
        if (!alreadyLoaded.booleanValue()) {
            this.fragment.radarHelper.getLoadedState().addListener(loaded -> onWeatherLoaded(seekBar, loaded));
            return;
        }
        this.fragment.setLoading(false);
    }

    private void onWeatherLoaded(TimeLineSeekBar timeLineSeekBar, Boolean aBoolean) {
        // Removes every listener on the loaded state, this one included, before marking the bar
        // LOADED.
        this.fragment.radarHelper.getLoadedState().removeAll();
        timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED);
    }

    private Unit setErrorState() {
        this.fragment.timeControlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER);
        return null;
    }

    public Unit onLoadFailed() {
        this.setErrorState();
        return null;
    }
}
