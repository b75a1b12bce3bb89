/*
 * Thin wrapper over ConcurrentHashMap for use from several threads without outside locking; the
 * underlying map rejects null keys and values with NullPointerException.
 */
package rs.lib.mp.v;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SafeMap<K, V> {
	private final ConcurrentHashMap<K, V> map;

	public SafeMap() {
		this.map = new ConcurrentHashMap<K, V>();
	}

	public final void clear() {
		map.clear();
	}

	public final V get(K key) {
		return map.get(key);
	}

	public final Set<K> getKeys() {
		return ((AbstractMap<K, V>) map).keySet();
	}
	public final void remove(K key) {
		map.remove(key);
	}
	public final void put(K key, V value) {
		map.put(key, value);
	}
	public final int size() {
		return map.size();
	}
}
