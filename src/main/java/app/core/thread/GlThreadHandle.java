package app.core.thread;

/**
 * What a renderer asks of the controller of its GL thread.
 */
public interface GlThreadHandle {
    Thread getThread();

    boolean isDisposed();
}
