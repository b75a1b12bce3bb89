/*
 * Wraps the fragment's handleKeyAction as a Kotlin Function0 callback, binding the key at
 * construction so invoke passes it along and returns null.
 */
package yo.host.ui.options;

public final class NotificationSettingsKeyInvoker implements kotlin.jvm.functions.Function0 {
  
  public final NotificationSettingsActivity.SettingsFragment owner;
  
  public final String key;
  
  public NotificationSettingsKeyInvoker(NotificationSettingsActivity.SettingsFragment owner, String key) {
    this.owner = owner;
    this.key = key;
  }
  
  public final Object invoke() {
    this.owner.handleKeyAction(this.key);
    return null;
  }
}
