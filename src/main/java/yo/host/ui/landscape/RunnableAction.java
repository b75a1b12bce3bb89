package yo.host.ui.landscape;

import kotlin.z.c.a;

/**
 * Wraps a Runnable as a no-argument Kotlin function routed through the fragment's static runner.
 */
public final class RunnableAction implements a {
    public final Runnable runnable;

    public RunnableAction(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final Object invoke() {
        LandscapeOrganizerFragment.runAction(this.runnable);
        return null;
    }
}
