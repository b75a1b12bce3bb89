/*
 * Insertion-ordered map kept as a LinkedHashMap plus a parallel key list. put ignores a key that
 * is already present, so the first value stays. removeFirst takes the oldest entry out of both.
 */
package rs.lib.mp.v;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public class OrderedMap<K, V> {
	private Map<K, V> map;
	private List<K> keys;

	public OrderedMap() {
		this.map = new LinkedHashMap<>();
		this.keys = new ArrayList<>();
	}

	public final V get(K key) {
		return this.map.get(key);
	}

	public final List<K> keys() {
		return this.keys;
	}

	public final int size() {
		return this.keys.size();
	}

	public void put(K key, V value) {
		if (this.map.containsKey(key)) return;
		this.map.put(key, value);
		this.keys.add(key);
	}

	/**
	 * On an empty map, CollectionsKt.first throws NoSuchElementException.
	 */
	public final Object removeFirst() {
		Object firstKey = CollectionsKt.first(this.keys);
		Object result = this.map.get(firstKey);
		this.map.remove(firstKey);
		this.keys.remove(0);
		return result;
	}
}
