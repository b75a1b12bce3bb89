package rs.lib.mp;

import rs.lib.mp.v.OrderedMap;

/**
 * Ordermap size, limited by the given number 'n'
 * When property is added and the size equals 'n', then the first property in the order is removed.
 */
public final class QueueCache extends OrderedMap<Object, Object> {
    private int capacity = 1;

    /**
     * A value below 1 is ignored and the capacity stays 1.
     */
    public QueueCache(int n) {
        if (n > 0) {
            setCapacity(n);
        }
    }

    private final void setCapacity(int n) {
        if (n < 1) {
            Log2.logSevere("Unexpected n value, n=" + n);
            return;
        }
        this.capacity = n;
    }

    @Override
    public void put(Object key, Object value) {
        // Caps evictions at 100 per put so a removeFirst that does not shrink the map cannot loop
        // forever.
        int guard = 100;
        // Eviction happens before insert even when the key is already present; capacity 3 holding
        // a,b,c and putting b removes a.
        while (size() >= this.capacity) {
            int nextGuard = guard - 1;
            if (guard > 0) {
                removeFirst();
                guard = nextGuard;
            } else {
                Log2.logSevere("infinite loop in QueueCache");
                break;
            }
        }
        super.put(key, value);
    }
}
