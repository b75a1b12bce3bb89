package yo.host.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.core.SystemContext;

/**
 * Shake detection: the accelerometer's y + z reading is taken at least 100 ms apart.
 */
@RunWith(RobolectricTestRunner.class)
public class TiltControllerTest {
    @Before
    public void setUp() {
        if (SystemContext.getInstance() == null) SystemContext.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aShakeSampledEvery20msIsDetected() throws Exception {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowManager = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowManager.addSensor(accelerometer);
        TiltController controller = new TiltController();
        int[] shakes = {0};
        controller.shakeSignal.addListener(event -> shakes[0]++);
        controller.setEnabled(true);

        // The phone is swung back and forth: y + z rises and falls by 12 m/s² every 200 ms (0.06 per
        // ms, a speed of 600 on the controller's scale), and the sensor reports every 20 ms.
        long start = System.currentTimeMillis();
        long elapsed;
        while ((elapsed = System.currentTimeMillis() - start) < 800) {
            long phase = elapsed % 400;
            float swing = 0.06f * (phase < 200 ? phase : 400 - phase);
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, swing, 9.8f}).build();
            shadowManager.sendSensorEventToListeners(event);
            Thread.sleep(20);
        }

        assertEquals(1, shakes[0]);
    }
}
