/*
 * Counts the man's wait down by tick time and finishes once the time runs out. The timeout must be
 * set before start, since doStart copies it into the timer. The timer stays at -1 before start and
 * after the finish, so finish is called only once.
 */
package yo.lib.gl.town.waitarea;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;

public final class ManWaitScript extends ManScript {
    private long myTimeoutTimer;
    private long timeoutMs;

    public ManWaitScript(Man man) {
        super(man);
        this.timeoutMs = 10000L;
        this.myTimeoutTimer = -1L;
    }

    public final long getTimeoutMs() {
        return this.timeoutMs;
    }

    public final void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    protected void doStart() {
        this.myTimeoutTimer = this.timeoutMs;
    }

    @Override
    protected void doTick(long dt) {
        long timer = this.myTimeoutTimer;
        if (timer == -1) {
            return;
        }
        long remaining = timer - dt;
        this.myTimeoutTimer = remaining;
        if (remaining < 0) {
            this.myTimeoutTimer = -1L;
            finish();
        }
    }
}
