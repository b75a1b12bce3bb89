/*
 * Four load phases, which the companion can convert back from a stored ordinal.
 */
package yo.host.ui.landscape.state.model;

public enum LoadStatus {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final LoadStatus fromOrdinal(int value) {
            // A linear scan: 2 yields SUCCESS, and anything outside 0 to 3, such as -1, throws
            // IllegalArgumentException.
            for (LoadStatus status : LoadStatus.values()) {
                if (status.ordinal() == value) return status;
            }
            throw new IllegalArgumentException("Unknown value " + value);
        }
    }
}
