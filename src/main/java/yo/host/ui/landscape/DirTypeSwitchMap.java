/*
 * Maps each DirType ordinal to a fixed case number (MY 1, IMPORTED 2, YOWINDOW 3) for the switch
 * in LandscapeStorage.getDirectory, so that switch does not depend on enum declaration order.
 */
package yo.host.ui.landscape;

public final class DirTypeSwitchMap {
    /**
     * An ordinal not set below stays 0 and falls to that switch's default branch.
     */
    public static final int[] $SwitchMap$yo$host$ui$landscape$LandscapeStorage$DirType = new int[LandscapeStorage.DirType.values().length];

    static {
        $SwitchMap$yo$host$ui$landscape$LandscapeStorage$DirType[LandscapeStorage.DirType.MY.ordinal()] = 1;
        $SwitchMap$yo$host$ui$landscape$LandscapeStorage$DirType[LandscapeStorage.DirType.IMPORTED.ordinal()] = 2;
        $SwitchMap$yo$host$ui$landscape$LandscapeStorage$DirType[LandscapeStorage.DirType.YOWINDOW.ordinal()] = 3;
    }
}
