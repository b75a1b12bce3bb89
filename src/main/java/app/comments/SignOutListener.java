/*
 * Adapts a Kotlin no-argument callback to a Play services completion listener, calling it once the
 * task finishes, whether it succeeded, failed or was cancelled.
 */
package app.comments;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class SignOutListener<TResult> implements OnCompleteListener<Void> {
    final Function0<Unit> listener;

    @Override
    public final void onComplete(Task<Void> it) {
        this.listener.invoke();
    }

    SignOutListener(Function0<Unit> listener) {
        this.listener = listener;
    }
}
