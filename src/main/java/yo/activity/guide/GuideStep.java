package yo.activity.guide;

import android.content.Context;

/**
 * A guide that shows something once it starts: show(), which by default calls showStep(), which
 * by default calls onBegin(); a subclass overrides the one it needs. dispose() and onDispose() run
 * when the guide is destroyed.
 */
public abstract class GuideStep extends Guide {
    protected final GuideHost guide;
    /**
     * Set when a notification started the guide.
     */
    public boolean fromNotification;

    public GuideStep(GuideHost host) {
        super(host);
        this.guide = host;
    }

    @Override
    protected void onStart() {
        show();
    }

    protected void show() {
        showStep();
    }

    protected void showStep() {
        onBegin();
    }

    protected void onBegin() {
    }

    @Override
    protected void onDestroyed() {
        dispose();
    }

    protected void dispose() {
        onDispose();
    }

    protected void onDispose() {
    }

    protected Context getContext() {
        return getApp().getContext();
    }
}
