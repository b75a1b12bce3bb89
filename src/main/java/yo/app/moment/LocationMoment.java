/*
 * Pairs a LocationSelector for one location id with a MomentModel built over it, with astronomy
 * live tracking on, and lets callers switch that location's weather loading on or off.
 */
package yo.app.moment;

import app.core.DebugLog;

import yo.host.HostManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

public class LocationMoment {
	private LocationSelector location;
	private MomentModel momentModel;
    public LocationMoment (String locationId) {
        this.location = new LocationSelector(HostManager.getInstance().getModel().getLocationModel(), locationId);
		this.momentModel = new MomentModel(this.location, "main moment model");
		this.momentModel.astro.setLiveTracking(true);
    }

    /**
     * The moment model, which is built on the selector, is disposed first; after this the getters
     * return null.
     */
    public void dispose() {
        momentModel.dispose();
        momentModel = null;
		
		location.dispose();
		location = null;
	}

	public LocationSelector getLocation() {
		return location;
	}

	public LocationSelector getLocationSelector() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}
	
	/**
	 * DebugLog.weatherDisabled overrides the argument, so passing true still disables both the
	 * current and the forecast tasks while that flag is set.
	 */
	public void setEnabled(boolean b) {
		if (DebugLog.weatherDisabled) b = false;
		LocationWeatherLoader weatherLoader = location.observer;
		weatherLoader.currentTasks.setEnabled(b);
		weatherLoader.forecastTasks.setForecastEnabled(b);
    }
}
