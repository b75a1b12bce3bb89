/*
 * Wraps a LandscapeViewItem with its index and with selected and highlighted flags for display.
 * The companion builds entries with exactly one of the two flags set.
 */
package yo.host.ui.landscape.state.model.detail;

import yo.host.ui.landscape.category2.LandscapeViewItem;

public final class LandscapeEntry {
    public static final Companion Companion = new Companion();
    public final int index;
    public boolean selected;
    public boolean highlighted;
    /**
     * The title is read from this item's category field on each call, not stored.
     */
    public final LandscapeViewItem item;

    public final String getTitle() {
        return item.category;
    }

    /**
     * Private, so outside code must pick a factory or give both flags.
     */
    private LandscapeEntry(int index, LandscapeViewItem item) {
        this.index = index;
        this.item = item;
    }

    public LandscapeEntry(int index, LandscapeViewItem item, boolean selected, boolean highlighted) {
        this(index, item);
        this.selected = selected;
        this.highlighted = highlighted;
    }

    public static final class Companion {
        private Companion() {
        }

        public final LandscapeEntry createHighlighted(int index, LandscapeViewItem item) {
            LandscapeEntry entry = new LandscapeEntry(index, item);
            // selected stays false.
            entry.highlighted = true;
            return entry;
        }

        public final LandscapeEntry createSelected(int index, LandscapeViewItem item) {
            LandscapeEntry entry = new LandscapeEntry(index, item);
            // highlighted stays false.
            entry.selected = true;
            return entry;
        }
    }
}
