/*
 * Reads the accelerometer to raise two signals. On every sample, shake detection counts quick
 * changes of the summed y and z values and fires shakeSignal. Only while active, the sample is
 * remapped for display rotation, smoothed, and turned into a horizontal and vertical tilt in
 * radians, which updateTilt stores and announces on tiltSignal. setEnabled decides whether the
 * listener is registered at all, and setActive picks the faster game rate or the UI rate; each
 * change re-registers the listener.
 */
package yo.host.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.core.SystemContext;
import app.event.Signal;

import rs.lib.mp.display.Point2;

public class TiltController {
	public Signal shakeSignal = new Signal();
	public Signal tiltSignal = new Signal();
	private SensorManager sensorManager;
	private Sensor sensor;
	private boolean enabled = false;
	private boolean registered = false;
	private float[] lastValues = new float[3];
	private boolean active = false;
	private Point2 tilt = new Point2();
	private float toleranceX = 0.01f;
	private float toleranceY = 0.05f;
	private Display display;
	private long lastShakeTime;
	private int shakeCount;
	private long lastSampleTime;
	private long lastTriggerTime;
	/**
	 * NaN means there is no history yet, so the next sample is used unsmoothed. setEnabled(true)
	 * resets both to NaN.
	 */
	private float filteredX = Float.NaN;
	private float filteredY = Float.NaN;

	private SensorEventListener listener = new SensorEventListener() {
		// two fast changes of y + z close together count as a shake
		private void processSample(float[] values) {
			long t = System.currentTimeMillis();
			// More than 500 ms since the last shake-speed sample starts the count again.
			if ((t - lastShakeTime) > 500) {
				shakeCount = 0;
			}
			if ((t - lastSampleTime) > 100) {
				long dt = (t - lastSampleTime);
				// Example: a change of 4 in y+z over 110 ms gives 4/110*10000 ≈ 364, which is
				// above 350 and counts. Two such samples within 500 ms fire the signal, at most
				// once per 1000 ms.
				float speed = (Math.abs(values[1] + values[2] - lastValues[1] - lastValues[2]) / dt * 10000f);
				if (speed > 350) {
					shakeCount++;

					if (shakeCount >= 2) {
						if ((t - lastTriggerTime) > 1000) {
							lastTriggerTime = t;
							shakeCount = 0;
							shakeSignal.dispatch(null);
						}
					}
					lastShakeTime = t;
				}
				lastSampleTime = t;
				// lastValues is the reading at lastSampleTime, so the next speed spans the same dt.
				lastValues[0] = values[0];
				lastValues[1] = values[1];
				lastValues[2] = values[2];
			}
		}

		@Override
		public void onSensorChanged(SensorEvent ev) {
			float[] values = ev.values;
			processSample(values);

			if (!active) {
				return;
			}

			float x = values[0];
			float y = values[2];

			// ROTATION_0 and ROTATION_180 keep x from values[0]; the 90 and 270 cases take x from
			// values[1] with opposite signs.
			switch (display.getRotation()){
				case Surface.ROTATION_90: {
					x = -values[1];
					y = values[2];
					break;
				}
				case Surface.ROTATION_270: {
					x = values[1];
					y = values[2];
					break;
				}
			}

			float g = 9.8f;
			x /= g;
			y /= g;

			// Low-pass filter that keeps 95% of the previous value and adds 5% of the new reading.
			if (!Float.isNaN(filteredX)) {
				x = x * 0.05f + filteredX * 0.95f;
				y = y * 0.05f + filteredY * 0.95f;
			}

			filteredX = x;
			filteredY = y;

			float halfPi = (float) Math.PI / 2;

			float a = (float)Math.asin(-x);
			// asin gives NaN when a reading above g pushes |x| past 1, so the angle is pinned to
			// ±π/2 by sign.
			if (Float.isNaN(a)) {
				a = (x < 0.0f) ? halfPi : -halfPi;
			}

			float ay = (float)Math.asin(y);
			if (Float.isNaN(ay)) {
				ay = halfPi;
			}

			// Doubling below π/4 covers the range up to π/2, and larger angles saturate. Example:
			// x = -0.2 gives asin 0.2014, doubled to 0.4027, so dx = 0.4027/0.8727*π/2 ≈ 0.725.
			if (Math.abs(a) < Math.PI / 4) {
				a *= 2f;
			}
			else {
				a = (a > 0.0f) ? halfPi : -halfPi;
			}

			// limits are in radians: 50, 20 and 60 degrees
			float limitDeg = 0.87266463f;
			if (a > limitDeg) a = limitDeg;
			if (a < -limitDeg) a = -limitDeg;

			float dx = a / limitDeg;
			dx = (float) (dx * Math.PI / 2);

			float topLimitDeg = 0.34906584f;
			if (ay < topLimitDeg) ay = topLimitDeg;
			float bottomLimitDeg = 1.0471976f;
			// Example: ay at the 20° floor gives dy = (0 - 0.5)*π/2 ≈ -0.785, and ay = π/2 gives
			// (1.1667 - 0.5)*π/2 ≈ 1.047.
			float dy = (ay - topLimitDeg) / bottomLimitDeg;

			dy = (float) ((dy - 0.5) * Math.PI / 2);

			updateTilt(dx, dy);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public TiltController() {
		this.display = ((WindowManager) SystemContext.requireInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	private synchronized void updateTilt(float dx, float dy) {
		// A change is dropped only when both axes stay inside their tolerances, 0.01 for x and
		// 0.05 for y.
		if (Math.abs(tilt.x - dx) < toleranceX
				&& Math.abs(tilt.y - dy) < toleranceY) {
			return;
		}
		tilt.x = dx;
		tilt.y = dy;

		tiltSignal.dispatch(null);
	}

	private void updateSensorRegistration() {
		if (sensorManager == null) {
			sensorManager = (SensorManager) SystemContext.requireInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		boolean on = enabled;

		// The listener is always unregistered first, so calling register again applies a new rate
		// after setActive.
		if (registered) {
			sensorManager.unregisterListener(listener, sensor);
			registered = false;
		}
		if (!on) return;

		int rate = active ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_UI;

		sensorManager.registerListener(listener, sensor, rate);

		registered = true;
	}

	public synchronized Point2 getTilt() {
		// Returns the live Point2 that updateTilt mutates, not a snapshot.
		return tilt;
	}

	public void setActive(boolean b) {
		if (active == b) return;

		active = b;

		if (!active) {
			// Going inactive resets the tilt to zero and notifies listeners, unless the tilt is
			// already within tolerance of zero.
			updateTilt(0f, 0f);
		}

		updateSensorRegistration();
	}

	public void setEnabled(boolean b) {
		if (enabled == b) return;

		enabled = b;

		if (enabled) {
			filteredX = filteredY = Float.NaN;
		}

		updateSensorRegistration();
	}
}
