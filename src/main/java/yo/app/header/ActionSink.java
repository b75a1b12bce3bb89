package yo.app.header;

/**
 * Something ReleaseAction releases later.
 */
public interface ActionSink {
    void release();
}
