/*
 * Shows the name of the selected location and redraws it when the location manager reports a
 * change. The listener is added in doAttach and removed in doDetach, so attach and detach must be
 * paired. Events are handed to the host's thread controller as a LocationLineAction. refresh
 * invalidates the host layout before rewriting the text.
 */
package yo.lib.gl.ui.inspector.classic;

import app.text.field.TextField;

import kotlin.Unit;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;

public class LocationLine extends TabletInspectorLine {
	private TextField myTxt;

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		// The text field is created once and kept across reattach; the listener is added on every attach.
		if (myTxt == null) {
			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignment = 0;
		}
		myHost.getMomentModel().location.getLocationManager().listeners.addListener(onLocationManagerChange);
	}

	@Override
	public void doDetach() {
		myHost.getMomentModel().location.getLocationManager().listeners.removeListener(onLocationManagerChange);
	}

	private EventListener<Event> onLocationManagerChange = (event) -> {

		myHost.getThreadController().post(new LocationLineAction(this));
	};

	public Unit refresh() {
		invalidateAndUpdate();
		return null;
	}

	private Unit invalidateAndUpdate() {
		myHost.invalidate();
		update();
		return null;
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}
	
	@Override
	public void update() {
		LocationManager2 manager = myHost.getMomentModel().location.getLocationManager();
		// The selected id is resolved first. If no info exists for it, the line throws with that
		// id instead of showing a blank name.
		String id = manager.resolveId(manager.getSelectedId());
		LocationInfo info = LocationInfoCollection.requireInfo(id);
		if (info == null) {
			throw new RuntimeException("info missing for locationId=" + id);
		}
		String name = info.getNameOrServerName();
		myTxt.setText(name);
		updateColor();
	}
}
