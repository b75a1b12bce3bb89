package yo.lib.gl.effects.eggHunt;

import org.json.JSONObject;

import app.event.Signal;
import app.json.JsonUtil;

import rs.lib.mp.x.Event;

/**
 * One egg of the Easter egg hunt, hidden somewhere in the landscapes, found when tapped.
 */
public class Egg {
	public final int id;
	public final Signal<Event> onChange = new Signal<>();
	private boolean myIsFound = false;

	public Egg(int id) {
		this.id = id;
	}

	public boolean isFound() {
		return myIsFound;
	}

	public void setFound(boolean value) {
		if (myIsFound == value) return;
		myIsFound = value;
		onChange.dispatch(null);
	}

	public void readJson(JSONObject json) {
		setFound(JsonUtil.getBooleanOr(json, "found", false));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putInt(json, "id", id);
		JsonUtil.putBoolean(json, "found", myIsFound);
	}
}
