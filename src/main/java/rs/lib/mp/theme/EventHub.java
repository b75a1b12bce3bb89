/*
 * Owns two event signals for a ViewHost; fireSecondary dispatches a null event on the secondary
 * signal, while the primary signal has no dispatcher here and is only exposed through its getter.
 */
package rs.lib.mp.theme;

import rs.lib.mp.x.Event;
import app.event.Signal;

public class EventHub {

  private ViewHost host;
  private Signal<Event> primaryEvents;
  private Signal<Event> secondaryEvents;

  public final Signal<Event> getPrimaryEvents() {
    return this.primaryEvents;
  }

  public final Signal<Event> getSecondaryEvents() {
    return this.secondaryEvents;
  }

  public void fireSecondary() {
    this.secondaryEvents.dispatch(null);
  }

  public void dispose() {
  }

  public EventHub(ViewHost myHost) {
    super();
    this.host = myHost;
    this.primaryEvents = new Signal<>(false, 1, null);
    this.secondaryEvents = new Signal<>(false, 1, null);
  }
}
