/*
 * Single-method callback that implementers use to receive an Activity instance.
 */
package app.core;

import android.app.Activity;

public interface ActivityListener {
    void onActivityReady(Activity activity);
}
