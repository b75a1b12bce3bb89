/*
 * Mutable bit set of menu actions held in one int, with value equality over the bits.
 */
package yo.host.ui.landscape.state.model;

import java.util.Arrays;

public final class MenuFlags {
    private int flags;

    public final void addAction(int flag) {
        // OR-ing makes repeated adds of the same flag harmless.
        this.flags = flag | this.flags;
    }

    public final boolean hasAnyFlags() {
        return this.flags != 0;
    }

    public final boolean hasAction(int flag) {
        // True if any bit of the argument is set, so hasAction(0x6) holds when flags has only 0x2.
        return (this.flags & flag) != 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        return (object instanceof MenuFlags) && flags == ((MenuFlags) object).flags;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the int.
        return flags;
    }

    public final void removeFlags(int flag) {
        // Example: flags 0x5 with 0x4 removed leaves 0x1; bits that are not present stay
        // unaffected.
        this.flags = (~flag) & this.flags;
    }

    @Override
    public String toString() {
        Object[] arrayOfObject;
        String hexFlags;
        arrayOfObject = new Object[]{Integer.valueOf(this.flags)};
        // Lowercase hex with no prefix, so 255 prints "menu flags=ff".
        hexFlags = String.format("%x", Arrays.copyOf(arrayOfObject, arrayOfObject.length));
        return "menu flags=" + hexFlags;
    }

    public MenuFlags(int flags) {
        this.flags = flags;
    }

}
