package yo.host.startup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rs.lib.mp.Timer;
import rs.lib.mp.task.Task2;
import yo.host.HostManager;

/**
 * The host's locale gate (LocaleStrings.changeListener): its load task applies the device locale,
 * which loads the translation table; it is active once that is done, and a listener set before then
 * runs when the load finishes.
 */
public class LocaleChangeListener extends Timer implements LocaleAsyncAccess {
    private boolean loaded;
    private final List<rs.lib.mp.Task2> listeners = new ArrayList<>();

    @Override
    public boolean isActive() {
        return loaded;
    }

    @Override
    public void setListener(rs.lib.mp.Task2 callback) {
        if (loaded) {
            callback.run();
            return;
        }
        listeners.add(callback);
    }

    @Override
    public Task2 createLoadTask() {
        return new Task2() {
            @Override
            protected void doStart() {
                HostManager.getInstance().getConfigListener().applyLocale(Locale.getDefault());
                loaded = true;
                List<rs.lib.mp.Task2> waiting = new ArrayList<>(listeners);
                listeners.clear();
                for (rs.lib.mp.Task2 callback : waiting) {
                    callback.run();
                }
                done();
            }
        };
    }
}
