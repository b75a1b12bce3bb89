/*
 * Keeps Firebase App Indexing in step with the selected location. start3 subscribes to location
 * model events and indexes at once, and each event then runs updateIndex. updateIndex acts only
 * when the resolved selected id differs from the last indexed one: it ends the running view
 * action, publishes a digital document named after the location, and starts a new view action with
 * the same name and url. stop unsubscribes and ends the action. indexedLocationId and
 * currentAction carry state between calls.
 */
package yo.activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import app.core.DebugLog;
import app.core.SystemContext;
import util.MemoryInfo;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

import yo.host.HostManager;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;

class AppIndexer {
	private String indexedLocationId;
	private Action currentAction;

	private final MainFragment host;
	private EventListener updateListener = (EventListener<Event>) event -> onWeatherChanged(event);

	public AppIndexer(MainFragment host) {
		this.host = host;
	}

	/**
	 * Logs a stack trace instead of failing when no action is running.
	 */
	private void endAction() {
		if(this.currentAction == null) {
			DebugLog.logStackTrace("myAppIndexAction is null");
		}
		else {
			FirebaseUserActions.getInstance().end(this.currentAction);
			this.currentAction = null;
		}
	}

	private void onWeatherChanged(Event event) {
		this.updateIndex();
	}

	private void updateIndex() {
		SystemContext.requireInstance().controller.prepare();
		LocationManager2 locationModel = HostManager.getInstance().getModel().getLocationModel();
		String locationId = locationModel.getSelectedId();
		String resolvedId = locationModel.resolveId(locationId);
		// Repeated events for the same resolved location change nothing.
		if(!CommonUtils.safeEquals(this.indexedLocationId, resolvedId)) {
			if(this.currentAction != null) {
				FirebaseUserActions.getInstance().end(this.currentAction);
				this.currentAction = null;
			}

			this.indexedLocationId = resolvedId;
			String name = LocaleStrings.translate("Weather");
			String url = "http://app.example/weather.php";
			// Home or no location keeps the generic name and a url without location_id.
			if(resolvedId != null && !"#home".equals(locationId)) {
				LocationInfo info = LocationInfoCollection.requireInfo(resolvedId);
				if(info == null) {
					DebugLog.logSevere("info missing for locationId=" + resolvedId + ", skipped");
					// Returns before any document is indexed or action started.
					return;
				}

				name = name + " " + info.getNameOrServerName();
				url = "http://app.example/weather.php?location_id=" + resolvedId;
			}

			host.getActivity().getPackageName();
			Indexable action = Indexables.digitalDocumentBuilder()
					.setName(name)
					.setUrl(url)
					.build();
			Task<Void> task = FirebaseAppIndex.getInstance().update(action);
			task.addOnSuccessListener(aVoid -> {
			});
			// Failures are logged except on emulators.
			task.addOnFailureListener(e -> {
				if(!MemoryInfo.isEmulator()) {
					DebugLog.logSevere("App Indexing API: Failed to add note to index. " + e.getMessage());
				}
			});
			this.currentAction = Actions.newView(name, url);
			FirebaseUserActions.getInstance().start(this.currentAction);
		}
	}

	public void init() {
	}

	public void start3() {
		HostManager.getInstance().getModel().getLocationModel().listeners.addListener(this.updateListener);
		this.updateIndex();
	}

	public void stop() {
		// Unsubscribing first stops later events from starting a new action after this one ends.
		HostManager.getInstance().getModel().getLocationModel().listeners.removeListener(this.updateListener);
		if(this.currentAction != null) {
			endAction();
		}
	}
}
