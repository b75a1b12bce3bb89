/*
 * Exposes one static setup method that takes a Context and has an empty body.
 */
package yo.host.widget2;

import android.content.Context;

public class WidgetHelper {

  public static void setup(Context context) {
  }
}
