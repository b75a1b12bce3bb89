/*
 * Abstract task carrying a resource name, an enabled flag, an optional flag and loaded text;
 * subclasses set the name and the text, while callers toggle the flags.
 */
package rs.lib.mp.support;

import rs.lib.mp.task.Task2;

public abstract class NamedResource extends Task2 {

  private String name;
  private boolean enabled;
  private boolean optional;
  private String text;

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

  /**
   * An optional resource that is missing loads as no text, without an error.
   */
  public final boolean isOptional() {
    return this.optional;
  }

  public final void setOptional(boolean optional) {
    this.optional = optional;
  }

  /**
   * Only subclasses can store the text, and no getter for it is declared here.
   */
  protected final void setText(String text) {
    this.text = text;
  }
}
