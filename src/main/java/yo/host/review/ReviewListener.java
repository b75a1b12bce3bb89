/*
 * Receives the result of a review flow request and, only if it succeeded, launches the review flow
 * on the stored activity with the returned ReviewInfo, then logs completion through
 * LogCompleteListener.
 */
package yo.host.review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import rs.lib.mp.Log2;

final class ReviewListener<ResultT> implements OnCompleteListener<ReviewInfo> {
    final Task request;
    final ReviewManager manager;
    final Activity activity;

    ReviewListener(Task task, ReviewManager reviewManager, Activity activity) {
        this.request = task;
        this.manager = reviewManager;
        this.activity = activity;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<ReviewInfo> task) {
        Log2.info("reviewFlow success=" + this.request.isSuccessful());
        // Reads the stored request rather than the task argument. ReviewRequester registers this
        // listener on that same request, so both refer to one task. A failed request only logs and
        // stops.
        if (!this.request.isSuccessful()) {
            return;
        }
        ReviewInfo reviewInfo = (ReviewInfo) this.request.getResult();
        this.manager.launchReviewFlow(this.activity, reviewInfo).addOnCompleteListener(LogCompleteListener.INSTANCE);
    }
}
