package app.host;

import rs.lib.mp.Timer;

/**
 * Exposes the async resources that have to be ready before the host is created.
 */

public interface AsyncResourcesOwner {
	/**
	 * A null result or an inactive timer means the host is not ready yet.
	 */
	Timer getAsyncResources();
}
