package yo.host.boot;

import rs.lib.mp.task.Task2;
import yo.host.HostManager;

/**
 * The host's first-start setup step, queued by HostLoadTask once the options are read and before
 * the locations load. It is needed only while the host asks for setup (HostManager.needsSetup), and
 * clears that request.
 */
public class InitialSetupTask extends Task2 {
    @Override
    protected boolean doNeed() {
        return HostManager.getInstance().needsSetup;
    }

    @Override
    protected void doStart() {
        HostManager.getInstance().needsSetup = false;
        done();
    }
}
