/*
 * MutableLiveData that hands each value to each observer at most once. It does this with a
 * per-observer pending flag that setValue raises and the wrapping observer clears before
 * delivering.
 */
package yo.host.ui.landscape.organizer;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

public final class SingleEventLiveData<T> extends MutableLiveData<T> {
    /**
     * Keyed by the observer's toString(), so two observers with the same string share one flag.
     */
    private final Map<String, Boolean> pendingByObserver;
    public static final Companion Companion = new Companion();

    // Each observer is notified only once per value set after it subscribed.
    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        hasActiveObservers();
        // Starting at FALSE swallows the value that LiveData replays to a newly active observer.
        pendingByObserver.put(observer.toString(), Boolean.FALSE);
        super.observe(owner, new Observer() {
            @Override
            public final void onChanged(Object value) {
                String key = observer.toString();
                Boolean flag = SingleEventLiveData.this.pendingByObserver.get(key);
                if (flag != null ? flag.booleanValue() : false) {
                    // The flag is cleared before delivery, so a later re-dispatch of the same
                    // value, for example after the owner restarts, is skipped.
                    SingleEventLiveData.this.pendingByObserver.put(key, Boolean.FALSE);
                    observer.onChanged((T) value);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        // Every flag is raised before super.setValue dispatches, so each registered observer sees
        // this value once.
        for (String key : this.pendingByObserver.keySet()) {
            this.pendingByObserver.put(key, Boolean.TRUE);
        }
        super.setValue(value);
    }

    public SingleEventLiveData() {
        this.pendingByObserver = new HashMap<>();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
