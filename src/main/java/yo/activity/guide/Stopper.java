package yo.activity.guide;

/**
 * Something StopInvoker stops later.
 */
public interface Stopper {
    void stop();
}
