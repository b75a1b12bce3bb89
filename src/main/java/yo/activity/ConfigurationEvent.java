package yo.activity;

import android.content.res.Configuration;

import rs.lib.mp.x.Event;

/**
 * Dispatched by MainActivity when the device configuration changes.
 */
public class ConfigurationEvent extends Event {
    public final Configuration configuration;

    public ConfigurationEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}
