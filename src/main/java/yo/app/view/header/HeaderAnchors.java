package yo.app.view.header;

/**
 * The places in the main screen's header that a guide can point at: the index of the header
 * button.
 */
public final class HeaderAnchors {
    public static final int PHOTO_BUTTON = 0;

    private HeaderAnchors() {
    }
}
