/*
 * Keeps one session per thread in a static map, and each session owns a sprite atlas, a weather UI
 * and an icon picker. create registers a new session for the given thread, current returns the
 * calling thread's session or null, and release unregisters the session and disposes everything it
 * owns.
 */
package app.main.stage;

import java.util.HashMap;

import rs.lib.gl.atlas.SpriteAtlas;

import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.gl.ui.weather.WeatherUi;

public class WeatherSession {
	/**
	 * Guarded by the class lock, which the static synchronized methods and release both take.
	 */
	private static HashMap<Thread,WeatherSession> sessions = new HashMap<Thread,WeatherSession>();
	
	private Thread thread;
	
	public SpriteAtlas task;
	
	public WeatherUi weatherUi = new WeatherUi();

	private WeatherIconPicker iconPicker;
	
	private WeatherSession(Thread thread) {
		this.thread = thread;
		// Creating a second session for the same thread replaces the first one in the map.
		sessions.put(thread, this);
		iconPicker = new WeatherIconPicker();
	}
	
	public static synchronized WeatherSession current() {
		return sessions.get(Thread.currentThread());
	}
	
	public static synchronized WeatherSession create(Thread thread) {
		return new WeatherSession(thread);
	}
	
	/**
	 * Each owned object is nulled after disposal, so a second call disposes nothing again.
	 */
	public synchronized void release() {
		synchronized (WeatherSession.class) {
			sessions.remove(thread);
		}
		thread = null;
		if (task != null) {
			task.dispose();
			task = null;
		}
		if (weatherUi != null) {
			weatherUi.dispose();
			weatherUi = null;
		}
		if (iconPicker != null) {
			iconPicker.dispose();
			iconPicker = null;
		}
	}

	public WeatherIconPicker getIconPicker() {
		return iconPicker;
	}
}
