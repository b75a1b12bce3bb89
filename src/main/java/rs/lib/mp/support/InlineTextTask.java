package rs.lib.mp.support;

/**
 * A text resource whose text is given, not loaded; it finishes as soon as it starts.
 */
public final class InlineTextTask extends TextResource {
    public InlineTextTask(String path, String text) {
        super(path, text);
    }

    @Override
    protected void doStart() {
        done();
    }
}
