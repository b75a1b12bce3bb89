/*
 * Links a BackStack to location selection. selectLocation pushes a LocationItem for each newly
 * chosen non-home location, and popBackStack pops it. The pop listener then selects the location
 * of the new top, or rootLocation once the stack is empty, and refreshes the landscape through the
 * AppController. The host's home reset signal clears the stack, and dispose detaches both
 * listeners.
 */
package yo.activity;

import app.core.DebugLog;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.CommonUtils;

import yo.app.AppController;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationManager2;

public class BackStackController {

	private YoFragment fragment;

	private AppController host;

	private BackStack backStack;

	private String rootLocation;

	private final EventListener clearListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			backStack.clear();
		}
	};

	private EventListener popListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			BackStack.PopEvent popEvent = (BackStack.PopEvent) event;
			// For example, popping stack [a, b] selects a. Popping again gives a null event item,
			// so rootLocation ("#home" by default) is selected. Pops that leave another item type
			// on top are ignored.
			if (popEvent.item instanceof BackStack.LocationItem || popEvent.item == null) {
				String locationId = rootLocation;
				if(popEvent.item != null) {
					String _locationId = ((BackStack.LocationItem)popEvent.item).locationId;
					if(_locationId != null) locationId = _locationId;
				}
				DebugLog.logTagged("YoBackStackController", "onBackStackPop: switching location to " + locationId);
				LocationManager2 locationManager = HostManager.getInstance().getModel().getLocationModel();
				locationManager.selectLocationId(locationId, true);
				// Pending location events are flushed before the landscape update.
				locationManager.flushPendingEvent();
				host.updateLandscape(true);
			}

		}
	};

	public BackStackController(AppController host, YoFragment fragment) {
		backStack = new BackStack();
		rootLocation = "#home";
		this.fragment = fragment;
		this.host = host;
		backStack.changes.addListener(popListener);
		this.host.homeResetSignal.addListener(clearListener);
	}

	public void changeRootLocation(String id) {
		DebugLog.logTagged("YoBackStackController", "changeRootLocation: " + id);
		SystemUtils.processQueue();
		CommonUtils.throwIfNull(id, "location id can not be null");
		rootLocation = id;
		// The new root changes the stack only when the top item is a location with that same id;
		// the bottom entry is then dropped.
		if (backStack.isEmpty()) return;
		BackStack.BackStackItem item = backStack.peek();
		if (item instanceof BackStack.LocationItem) {
			BackStack.LocationItem _item = (BackStack.LocationItem) item;
			if (id.equals(_item.locationId)) {
				backStack.removeBottom();
			}
		}
	}

	public void dispose() {
		backStack.changes.removeListener(popListener);
		if (host != null) {
			host.homeResetSignal.removeListener(clearListener);
		}
		fragment = null;
		host = null;
		// No method may be called after dispose, since backStack is null from here on.
		backStack = null;
	}

	public void selectLocation(String id, boolean ifNotEmptyOnly) {
		DebugLog.logTagged("YoBackStackController", "onLocationSelect: " + id);
		SystemUtils.processQueue();
		CommonUtils.throwIfNull(id, "locationId can't be null");
		// Home is never pushed; an empty stack already falls back to rootLocation.
		CommonUtils.throwIfFalse(!"#home".equals(id), "Home not allowed here");
		BackStack.BackStackItem item = backStack.peek();
		// For example, on an empty stack selectLocation("a", true) does nothing, while
		// selectLocation("a", false) pushes it.
		if (ifNotEmptyOnly && item == null) {
			DebugLog.logTagged("YoBackStackController", "onLocationSelect: skipping");
		}
		else {
			BackStack.BackStackItem newItem = new BackStack.LocationItem(id);
			if(newItem.equals(item)) {
				DebugLog.logTagged("YoBackStackController", "onLocationSelect: skipping");
			}
			else {
				backStack.push(newItem);
			}
		}
	}

	public boolean popBackStack() {
		SystemUtils.processQueue();
		return backStack.pop();
	}
}
