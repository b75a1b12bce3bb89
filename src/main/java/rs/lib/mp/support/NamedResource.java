package rs.lib.mp.support;

import rs.lib.mp.task.Task2;

public abstract class NamedResource extends Task2 {

  private String name;
  private boolean enabled;

  /**
   * The name stays null until a subclass sets it, and the enabled flag starts out false.
   */
  protected final void setResourceName(String n) {
    this.name = n;
  }

  public final String getResourceName() {
    return this.name;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
