package rs.lib.mp.display;

/**
 * How a stage shows its changes: while instant is on, fades and other transitions jump to their
 * end at once.
 */
public final class StageOptions {
    private boolean instant = false;

    public boolean isInstant() {
        return instant;
    }

    public void setInstant(boolean value) {
        instant = value;
    }
}
