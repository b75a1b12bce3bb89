/*
 * Holds a wallpaper's location selector and the moment model built on it. Both are created
 * together in the constructor and torn down together by dispose.
 */
package yo.wallpaper.model;

import yo.host.HostManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationSelector;

/**
 * Represents context data for a wallpaper like data model
 * (location, moment model).
 * 
 */
public class WallpaperContext {
	/**
	 * The selector works over the host's shared location model under the "wallpaper" key.
	 */
	private LocationSelector location = new LocationSelector(HostManager.getInstance().getModel().getLocationModel(), "wallpaper");
	private MomentModel momentModel;

	public WallpaperContext() {
		momentModel = new MomentModel(location, "Wallpaper moment model");
		momentModel.astro.setLiveTracking(true);
	}
	
	/**
	 * Disposes the moment model before the selector it was built on. Both getters return null
	 * after this call.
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
	
	public MomentModel getMomentModel() {
		return momentModel;
	}
}
