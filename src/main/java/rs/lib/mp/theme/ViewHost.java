package rs.lib.mp.theme;

import java.util.HashMap;

import rs.lib.mp.Density;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import app.event.Signal;

/**
 * Per-stage view host that holds a theme, a level with a derived scale, a change signal and an
 * EventHub it creates itself. setLevelAndScale recomputes the scale through Density, whereas
 * setLevel changes only the level; dispose drops the stage and the hub.
 */
public class ViewHost {

  public float scale;
  private ThemeBase theme;
  private Signal<Event> events;
  private Stage stage;
  private int level;
  private EventHub hub;

  public ViewHost(Stage stage) {
    super();
    this.stage = stage;
    // Starts at level 2 with scale 1; the scale is derived from the level only once
    // setLevelAndScale runs.
    this.level = 2;
    this.scale = 1.0F;
    this.events = new Signal(false, 1, null);
    // Runs last in the constructor, after events exists; an override runs before any subclass
    // field initializers.
    this.hub = this.createEventHub();
  }

  protected EventHub createEventHub() {
    return new EventHub(this);
  }

  public final int getLevel() {
    return this.level;
  }

  public final EventHub getHub() {
    return this.hub;
  }

  public final Signal<Event> getEvents() {
    return this.events;
  }

  public final ThemeBase getTheme() {
    return this.theme;
  }

  public void fireChanged() {
    this.events.dispatch(null);
  }

  public void setLevelAndScale(int value) {
    this.level = value;
    this.scale = Density.instance.getScaleFactor(this.level);
  }

  public final void setLevel(int n) {
    this.level = n;
  }

  public final void setTheme(ThemeBase theme) {
    this.theme = theme;
  }

  /**
   * The base lookups return 0, 0 or null for every key; subclasses override them.
   */
  public float getFloat(String key) {
    return 0.0F;
  }

  public int getInt(String key) {
    return 0;
  }

  public Object getObject(String key) {
    return null;
  }

  public void applyScheme(HashMap<String, Object> scheme) {
  }

  public void dispose() {
    this.stage = null;
    EventHub hub = this.hub;
    if (hub != null) {
      hub.dispose();
    }

    this.hub = null;
  }
}
