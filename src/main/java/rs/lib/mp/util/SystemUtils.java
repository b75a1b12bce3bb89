package rs.lib.mp.util;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.deferred.ThreadController;

public final class SystemUtils {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private SystemUtils() {
    }

    /**
     * Runs the work that the calling thread queued on its controller, so state it posted earlier is
     * applied before it reads it. What other threads posted (a background task's result) waits for
     * the thread's own pass, so it does not run in the middle of the caller's work (loadItems).
     * A thread without a controller has no queue.
     */
    public static void processQueue() {
        ThreadController controller = ControllerRegistry.getController();
        if (controller != null) {
            controller.getDeferrer().flush(true);
        }
    }

    /**
     * Worker threads have no thread controller; a call from one is reported.
     */
    public static void checkNotWorkerThread() {
        if (ControllerRegistry.getController() == null) {
            Crashlytics.recordException(new IllegalStateException("Worker thread: " + Thread.currentThread().getName()));
        }
    }

    /**
     * Great-circle distance between two points given in degrees.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
