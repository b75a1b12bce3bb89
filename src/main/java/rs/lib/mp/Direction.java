/*
 * Treats directions as int codes in which 1 and 2 are opposites, as are 3 and 4.
 */
package rs.lib.mp;

/**
 * Direction constants replacement for enum values
 */
public final class Direction {
    public static final Direction INSTANCE = new Direction();

    private Direction() {
    }

    public static final int getSign(int direction) {
        // Codes 1 and 3 give -1; every other value, including 0 and unknown codes, gives +1.
        return (direction == 1 || direction == 3) ? -1 : 1;
    }

    public static final int getOpposite(int direction) {
        if (direction == 1) {
            return 2;
        }
        if (direction == 2) {
            return 1;
        }
        if (direction == 3) {
            return 4;
        }
        if (direction != 4) {
            // Any code outside 1 to 4 maps to 0.
            return 0;
        }
        return 3;
    }
}
