package org.welrano.utils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Sorted map with index access. Each entry takes a share of the indices, given by
 * {@link #entrySubSize(Entry)} (1 by default), so that a subclass can count a key several times;
 * indices follow the key order.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class ShaolinMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {

	private static final long serialVersionUID = 2916543210987654321L;

	/**
	 * One mapping of the map.
	 */
	public static class Entry<K, V> implements Serializable {
		private static final long serialVersionUID = -2153210987654321098L;

		public final K key;
		public V value;

		Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	private TreeMap<K, Entry<K, V>> entries;

	public ShaolinMap() {
		entries = new TreeMap<K, Entry<K, V>>();
	}

	public ShaolinMap(Comparator<? super K> c) {
		entries = new TreeMap<K, Entry<K, V>>(c);
	}

	/**
	 * The number of indices of the whole map; the number of keys by default.
	 */
	protected int weight() {
		return entries.size();
	}

	/**
	 * The number of indices an entry takes, 1 by default.
	 */
	protected int entrySubSize(Entry<K, V> entry) {
		return 1;
	}

	/**
	 * To be called after the share of the key's entry changed. Shares are summed when an index
	 * is asked for, so there is nothing kept to update.
	 */
	public void updateSizes(K key) {
	}

	/**
	 * Returns the first index of the key, counting each entry before it by its share, or a
	 * negative number when the key is absent.
	 */
	public int indexOfKey(K key) {
		if (!entries.containsKey(key)) {
			return -1;
		}
		int index = 0;
		for (Entry<K, V> entry : entries.headMap(key, false).values()) {
			index += entrySubSize(entry);
		}
		return index;
	}

	/**
	 * Returns the key whose share of the indices holds the index.
	 */
	public K getKey(int index) {
		if (index >= 0) {
			int start = 0;
			for (Entry<K, V> entry : entries.values()) {
				start += entrySubSize(entry);
				if (index < start) {
					return entry.key;
				}
			}
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", weight: " + weight());
	}

	@Override
	public V get(Object key) {
		Entry<K, V> entry = entries.get(key);
		return entry == null ? null : entry.value;
	}

	@Override
	public V put(K key, V value) {
		Entry<K, V> entry = entries.get(key);
		if (entry == null) {
			entries.put(key, new Entry<K, V>(key, value));
			return null;
		}
		V old = entry.value;
		entry.value = value;
		return old;
	}

	@Override
	public V remove(Object key) {
		Entry<K, V> entry = entries.remove(key);
		return entry == null ? null : entry.value;
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public Set<K> keySet() {
		return entries.keySet();
	}

	@Override
	public void clear() {
		entries.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
		for (Entry<K, V> entry : entries.values()) {
			result.add(new SimpleEntry<K, V>(entry.key, entry.value));
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			ShaolinMap<K, V> result = (ShaolinMap<K, V>) super.clone();
			result.entries = new TreeMap<K, Entry<K, V>>(entries.comparator());
			for (Entry<K, V> entry : entries.values()) {
				result.entries.put(entry.key, new Entry<K, V>(entry.key, entry.value));
			}
			return result;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex);
		}
	}
}
