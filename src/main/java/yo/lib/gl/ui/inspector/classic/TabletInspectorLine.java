/*
 * Base class for one row of the classic inspector. attach stores the host, lets the subclass build
 * its view, adds that view to the given parent and fills it with update; detach reverses this and
 * clears the host. Subclasses read colors, fonts and the moment model through myHost, so they
 * depend on being between attach and detach. The getParamColor helpers pick a color for a
 * measurement from its error status and id.
 */
package yo.lib.gl.ui.inspector.classic;

import app.weather.current.CurrentWeather;
import app.res.data.model.Measurement;
import app.main.stage.WeatherSession;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.ui.weather.WeatherUi;

public abstract class TabletInspectorLine {
	protected ClassicInspector myHost;
	
	/**
	 * The order matters: doAttach must create the view before getView is added to the parent, and
	 * update runs last to fill it.
	 */
	public void attach(ClassicInspector host_, DisplayObjectContainer parent) {
		myHost = host_;
		doAttach();
		parent.addChild(getView());
		update();
	}
	
	/**
	 * Expects the view to still have a parent. The host is cleared last, so doDetach can still use
	 * it.
	 */
	public void detach() {
		doDetach();
		DisplayObject view = getView();
		view.parent.removeChild(view);
		myHost = null;
	}
	
	public abstract void doAttach();
	
	public abstract void doDetach();
	
	public abstract DisplayObject getView();

	public void onSchemeChange() {
	}

	/**
	 * Refreshes its contents
	 */
	public abstract void update();
	
	protected int getParamColor(Measurement value) {
		return getParamColor(value, -1);
	}
	
	/**
	 * Returns a color as a float, or NaN when no highlight applies. Loaded weather takes priority
	 * over the "pws" id.
	 */
	protected float getParamHighlightColor(Measurement value) {
		CurrentWeather weather = myHost.getMomentModel().weather;
		if (weather.isLoaded()) return 0x813d01;

        if ("pws".equals(value.id)) {
			return 0x2643;
		}
		
		return Float.NaN;
	}
	
	public boolean isAttached() {
		return myHost != null;
	}

	/**
	 * A default of -1 means white. An error gives red unless it is "notProvided", which keeps the
	 * default. A "pws" measurement gets the highlight color only when the weather UI enables it.
	 */
	protected int getParamColor(Measurement value, int defaultColor) {
		if (defaultColor == -1) {
			defaultColor = 0xffffff;
		}

		String errorStatus = value.errorStatus;

        if (errorStatus != null) {
			if ("notProvided".equals(errorStatus)) {
				return defaultColor;
			}
			
			return 0xe21d1d;
		}

		myHost.getMomentModel().weather.isLoaded();
        WeatherUi uiWeather = WeatherSession.current().weatherUi;
		if ("pws".equals(value.id) && uiWeather.highlightPwsParams) {
			return 0x2643;
		}
		
		return defaultColor;
	}
}
