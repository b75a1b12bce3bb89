package common.core.shared.lib.weather.task;

import app.weather.current.WeatherServices;
import rs.lib.mp.task.ThreadedTask;

/**
 * Loads the weather model's stored settings (the providers chosen for each request) at the host's
 * start, on a worker thread, so that the first screen finds them read.
 */
public class WeatherModelTask extends ThreadedTask {
    @Override
    public void doRun() {
        WeatherServices.INSTANCE.getSelectedProviderId("current");
    }
}
