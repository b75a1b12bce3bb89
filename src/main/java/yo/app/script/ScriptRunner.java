/*
 * Holds an ordered list of scripts, here a single NewYearScript, and starts them in rotation,
 * cancelling the running one first. The constructor also applies fixed city settings and posts a
 * location-manager update, and loadJson reads weather assets for the scripts.
 */
package yo.app.script;

import java.io.IOException;

import app.core.DebugLog;
import app.core.SystemContext;
import app.core.script.Script;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.support.FileUtils;
import rs.lib.util.CommonUtils;

import yo.app.AppController;
import yo.app.CityList;
import yo.app.moment.LocationMoment;
import yo.host.HostManager;
import yo.lib.mp.model.location.LocationManager2;

public class ScriptRunner {
	private AppController host;
	private int scriptIndex;
	private Script[] scripts;
	private Script currentScript;
    /**
     * City settings applied at construction; scripts read names from this object.
     */
    public CityList.City listener;

    public ScriptRunner(AppController b) {
        float unused = DebugLog.logScale;
		this.host = b;
		this.scriptIndex = 0;
		this.scripts = new Script[] {
				new NewYearScript(this)
				}

		;
		LocationMoment locationModel = b.getModel();
		String locationId = locationModel.getLocation().getResolvedId();
		CommonUtils.safeEquals(locationId, "2640729");

        // The en_uk locale, alternate locale en and metric units are applied before the location
        // update is posted.
        CityList.City city = new CityList.City();
        this.listener = city;
		city.locale = "en_uk";
		this.listener.altLocale = "en";
		this.listener.units = "metric";
		CityList.applyCity(this.listener);
        SystemContext.requireInstance().controller.post(new Function0<Unit>() {

            @Override
            public final Unit invoke() {
                LocationManager2 manager = HostManager.getInstance().getModel().getLocationModel();
                manager.notifyUpdated();
                manager.flushPendingEvent();
                return null;
            }
        });
    }

	public AppController getHost() {
		return this.host;
	}

	/**
	 * Maps a name to weather/<name>.js, so currentForPromo reads weather/currentForPromo.js. An
	 * IOException is printed and then, like a null result, turned into a RuntimeException, so
	 * callers never receive null.
	 */
	public JsonObject loadJson(String name) {
		String path = "weather/" + name + ".js";
		JsonObject json = null;
		try {
			json = FileUtils.readJsonAsset(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (json == null) throw new RuntimeException("json load error, path: " + path);
		return json;
	}

    public void restart() {
        runNext();
    }
	
	/**
	 * The index is wrapped before it is used. With the single script, the first call starts index
	 * 0 and leaves the index at 1; the next call wraps back to 0, cancels the script and restarts
	 * it.
	 */
	public void runNext() {
		if (this.currentScript != null) this.currentScript.cancel();
		if (this.scriptIndex == this.scripts.length) this.scriptIndex = 0;
		this.currentScript = this.scripts[this.scriptIndex];
		this.currentScript.start();
		this.scriptIndex++;
	}
}
