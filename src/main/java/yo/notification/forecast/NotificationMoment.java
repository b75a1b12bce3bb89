/*
 * Owns a location selector registered under the name notification and a moment model built on it,
 * and copies the model's moment once at construction after the model is applied. release disposes
 * both and nulls them, so getLocation and getMomentModel return null afterwards.
 */
package yo.notification.forecast;

import rs.lib.mp.time.Moment;

import yo.host.HostManager;
import yo.lib.mp.model.location.LocationSelector;
import yo.lib.model.location.moment.MomentModel;

public class NotificationMoment {
	private Moment moment = new Moment();
	private LocationSelector location;
	private MomentModel momentModel;

	NotificationMoment() {
		location = new LocationSelector(HostManager.getInstance().getModel().getLocationModel(), "notification");
		location.observer.currentTasks.extendedDelay = true;

		momentModel = new MomentModel(location, "Notification moment model");
		momentModel.apply();

		moment.assign(momentModel.moment);
	}

	public void release() {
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

	Moment getMoment() {
		return moment;
	}
}
