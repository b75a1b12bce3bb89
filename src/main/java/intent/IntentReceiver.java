/*
 * Abstract base class whose subclasses handle a delivered Intent in onIntent.
 */
package intent;

import android.content.Intent;

public abstract class IntentReceiver {
    public abstract void onIntent(Intent intent);
}
