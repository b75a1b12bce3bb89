/*
 * Declares one method whose implementations produce a PendingIntent on demand.
 */
package yo.widget;

import android.app.PendingIntent;

public interface PendingIntentBuilder {
    PendingIntent build();
}
