/*
 * Wraps the fragment's handleAction as a Kotlin Function0 callback; invoke runs it and returns
 * null.
 */
package yo.host.ui.options;

public final class NotificationSettingsInvoker implements kotlin.jvm.functions.Function0 {
  
  public final NotificationSettingsActivity.SettingsFragment owner;
  
  public NotificationSettingsInvoker(NotificationSettingsActivity.SettingsFragment owner) {
    this.owner = owner;
  }
  
  public final Object invoke() {
    this.owner.handleAction();
    return null;
  }
}
