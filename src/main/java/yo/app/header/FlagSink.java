package yo.app.header;

/**
 * Something FlagAction hands a flag to later.
 */
public interface FlagSink {
    void setFlag(boolean flag);
}
