/*
 * Kotlin Function0 adapter holding a controller and a view group; invoking it calls attachView on
 * the controller with that view and returns null.
 */
package yo.app;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

public final class AttachViewCallback implements Function0 {
    public final AppController host;
    public final ViewGroup view;

    public AttachViewCallback(AppController host, ViewGroup view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        host.attachView(view);
        return null;
    }
}
