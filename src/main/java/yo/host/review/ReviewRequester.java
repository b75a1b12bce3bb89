/*
 * Asks for an in-app review each time an activity reports ready. It creates a ReviewManager from
 * the application context, requests a review flow asynchronously and hands the result to
 * ReviewListener.
 */
package yo.host.review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import app.core.ActivityListener;

import rs.lib.mp.AppContext;

public final class ReviewRequester implements ActivityListener {
    @Override
    public void onActivityReady(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(AppContext.Companion.getContext());
        Task request = manager.requestReviewFlow();
        request.addOnCompleteListener(new ReviewListener<>(request, manager, activity));
    }
}
