/*
 * Singleton listener for the end of the in-app review flow. It logs one line whether or not the
 * task succeeded and never reads the task's result.
 */
package yo.host.review;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import rs.lib.mp.Log2;

final class LogCompleteListener<ResultT> implements OnCompleteListener<Void> {
    public static final LogCompleteListener INSTANCE = new LogCompleteListener();

    private LogCompleteListener() {
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<Void> task) {
        Log2.info("AppReview flow complete");
    }
}
