/*
 * Looks up children of an FbDob by name through a HashMap built lazily on the first getChild or
 * clear. Only children whose parentName is null enter the map, and with duplicate names the later
 * child replaces the earlier one.
 */
package rs.lib.gl.flatbuffers;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class DobChildIndex {
    private FbDob dob;
    private final Lazy childMap$delegate;

    public final FbDob getChild(String name) {
        return getChildMap().get(name);
    }

    public final FbDob getDob() {
        return this.dob;
    }

    private final HashMap<String, FbDob> getChildMap() {
        return (HashMap) this.childMap$delegate.getValue();
    }

    public DobChildIndex(FbDob fbDob) {
        this.dob = fbDob;
        this.childMap$delegate = LazyKt.lazy(new Function0() {
            public final HashMap<String, FbDob> invoke() {
                HashMap<String, FbDob> map = new HashMap<>();
                int length = DobChildIndex.this.getDob().childrenLength();
                for (int i = 0; i < length; i++) {
                    FbDob children = DobChildIndex.this.getDob().children(i);
                    // only top-level children, those without a parent name
                    if (children.parentName() == null) {
                        String name = children.name();
                        map.put(name, children);
                    }
                }
                return map;
            }
        });
    }

    /**
     * Builds the map first if it has not been built, then empties it. The lazy value is not
     * rebuilt, so getChild returns null for every name afterwards.
     */
    public final void clear() {
        getChildMap().clear();
    }
}
