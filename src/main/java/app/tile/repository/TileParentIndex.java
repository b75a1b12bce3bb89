/*
 * Records which child tile params belong to which parent, keyed by a string built from the
 * parent's coordinates, zoom, time and layer index. Two maps share that key: one holds the child
 * list and the other the parent params, and addChild and removeChildren update both together.
 * Every method synchronizes on the index, so each lookup sees the two maps in step.
 */
package app.tile.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.radar.tile.TileParams;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TileParentIndex {
    public static final TileIndexCompanion Companion = new TileIndexCompanion(null);

    /**
     * Child lists per parent key; a list never holds duplicates because addChild checks before
     * adding.
     */
    private final Map<String, ArrayList<TileParams>> childrenByKey = new HashMap();
    /**
     * Parent params per key, written each time a new child is added, so it holds the last parent
     * given for that key.
     */
    private final Map<String, TileParams> parentByKey = new HashMap();

    public final synchronized TileParams findParent(TileParams child) {
        // Scans every key, so the cost grows with the number of parents. The first list that
        // contains the child (by TileParams equality) decides the result, and null is returned
        // when no list does.
        Iterator keyIterator = this.childrenByKey.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            List children = this.childrenByKey.get(key);
            Intrinsics.checkNotNull(children);
            if (CollectionsKt.contains(children, child)) {
                return this.parentByKey.get(key);
            }
        }

        return null;
    }

    public final synchronized List<TileParams> getChildren(TileParams parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Returns the stored list itself, not a copy, or null when no child was ever added for
        // this parent.
        return this.childrenByKey.get(TileParentIndex.Companion.keyOf(parent));
    }

    public final synchronized void addChild(TileParams parent, TileParams child) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(child, "child");
        String key = TileParentIndex.Companion.keyOf(parent);
        ArrayList existing = this.childrenByKey.get(key);
        ArrayList resolved;
        if (existing != null) {
            resolved = existing;
        } else {
            resolved = new ArrayList();
        }

        ArrayList children = resolved;
        // A repeated child leaves both maps untouched; a new list goes into the map only once it
        // holds a child.
        if (!children.contains(child)) {
            children.add(child);
            this.childrenByKey.put(key, children);
            this.parentByKey.put(key, parent);
        }
    }

    public final synchronized void removeChildren(TileParams parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        String key = TileParentIndex.Companion.keyOf(parent);
        // Both entries are dropped, so findParent, which only walks childrenByKey, no longer
        // reports this parent.
        this.childrenByKey.remove(key);
        this.parentByKey.remove(key);
    }

    public static final class TileIndexCompanion {
        private TileIndexCompanion() {
        }

        public TileIndexCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final String keyOf(TileParams params) {
            return this.buildKey(params);
        }

        private final String buildKey(TileParams params) {
            // Params that agree on tile x, y, zoom, time moment and API index share a key.
            return "x=" + params.getTileX() + ",y=" + params.getTileY() + ",z=" + params.getZoom() + ",time=" + params.getTimeMoment() + ",layer=" + params.getApi().getIndex();
        }
    }
}
