/*
 * A list row model that holds a fixed position and tag plus a selected flag, which callers can
 * change through the accessors or the public field.
 */
package yo.host.ui.weather;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ForecastItem {
    private final int position;
    private final String tag;
    public boolean selected;
    public ForecastItem(int position, String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        this.position = position;
        this.tag = tag;
    }
    public final String getTag() {
        return this.tag;
    }
    public final int getPosition() {
        return this.position;
    }
    public final boolean isSelected() {
        return this.selected;
    }
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
    /**
     * When bit 2 of mask is set, the tag argument is ignored and a fixed default tag is used
     * instead. Callers in this package pass null together with mask 2.
     */
    public ForecastItem(int position, String tag, int mask, DefaultConstructorMarker marker) {
        this(position, (mask & 2) != 0 ? "" : tag);
    }
}
