/*
 * Forwards a view click to the host activity's onBackPressed. It holds the activity only through a
 * WeakReference, so a listener still attached to a view does not keep a finished activity in
 * memory.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class BackPressClickListener implements View.OnClickListener {
  private final WeakReference<Activity> activityRef;

  public BackPressClickListener(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    this.activityRef = new WeakReference<>(activity);
  }

  @Override
  public void onClick(View view) {
    Intrinsics.checkNotNullParameter(view, "view");
    // Once the activity has been collected, the click does nothing.
    if (this.activityRef.get() == null) return;
    Activity activity = this.activityRef.get();
    Intrinsics.checkNotNull(activity);
    activity.onBackPressed();
  }
}
