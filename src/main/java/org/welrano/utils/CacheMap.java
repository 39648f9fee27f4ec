package org.welrano.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cached Map.
 * <p>
 * Implements a Map that stores items without guarantee
 * that they will stay in memory. Which means that items
 * can be cleared when memory is filled. And they will
 * be completely removed from the Map if removed from memory.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class CacheMap<K, V> extends AbstractMap<K, V> {

    // Set that contains the entries.
    private class EntrySet extends AbstractSet<Entry<K, V>> {

        // Wrap the key set iterator.
        private class EntrySetIterator implements Iterator<Entry<K, V>> {
            // Iterator over keys.
            private final Iterator<K> keyIter;

            private EntrySetIterator() {
                keyIter = keySet().iterator();
            }

            @Override
            public boolean hasNext() {
                return keyIter.hasNext();
            }

            @Override
            public Entry<K, V> next() {
                K key = keyIter.next();
                return new CacheEntry(key);
            }

            @Override
            public void remove() {
                // Removing through the target's key set drops the mapping from the target itself.
                keyIter.remove();
            }
        }

        @Override
        public Iterator<Entry<K, V>> iterator() {
            // Make sure we're clean before iterating.
            poll();
            return new EntrySetIterator();
        }

        @Override
        public int size() {
            return CacheMap.this.size();
        }

        @Override
        public boolean add(Entry<K, V> o) {
            // True only when the key had no live previous value.
            if (CacheMap.this.put(o.getKey(), o.getValue()) == null) {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(Object o) {
            // Only the key is checked, not the entry's value.
            if (o instanceof Entry) {
                Entry<?, ?> entry = (Entry<?, ?>) o;
                return CacheMap.this.containsKey(entry.getKey());
            }
            return false;
        }

        @Override
        public boolean remove(Object o) {
            if (o instanceof Entry && CacheMap.this.remove(((Entry<?, ?>) o).getKey()) != null) {
                return true;
            }
            return false;
        }
    }

    // Reference class that also keeps the key.
    private class CacheReference extends SoftReference<V> {

        private final K key;

        public CacheReference(K key, V referent, ReferenceQueue<? super V> queue) {
            super(referent, queue);
            this.key = key;
        }

        public CacheReference(K key, V referent) {
            super(referent);
            this.key = key;
        }

        public K getKey() {
            return key;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hash follow the current referent. Two cleared references compare equal
            // and hash to 0, so target.equals and target.hashCode compare only the live values.
            if (obj instanceof CacheMap<?, ?>.CacheReference) {
                CacheMap<?, ?>.CacheReference other = (CacheReference) obj;
                Object otherItem = other.get();
                V thisItem = get();

                if (otherItem == null) {
                    if (thisItem == null) {
                        return true;
                    }
                    return false;
                }
                return otherItem.equals(thisItem);
            }

            return false;
        }

        @Override
        public int hashCode() {
            V item = get();
            if (item == null) {
                return 0;
            }
            return item.hashCode();
        }

        @Override
        public String toString() {
            return get() + "";
        }
    }

    // Entry class; the value is looked up in the map on each access.
    private class CacheEntry implements Map.Entry<K, V> {

        private final K key;

        public CacheEntry(K key) {
            this.key = key;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return CacheMap.this.get(key);
        }

        @Override
        public V setValue(V value) {
            return CacheMap.this.put(key, value);
        }

        @Override
        public boolean equals(Object obj) {
            // Entries compare by key only. The value is read again on each getValue and becomes
            // null once it is collected.
            if (obj instanceof CacheMap<?, ?>.CacheEntry) {
                CacheMap<?, ?>.CacheEntry other = (CacheEntry) obj;
                return key.equals(other.key);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
    // Target Map.
    private final Map<K, CacheReference> target = new LinkedHashMap<K, CacheReference>();
    // Reference Queue.
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();
    // Set of entries.
    private transient EntrySet entrySet;

    // Wrap a value in a CacheReference.
    private CacheReference wrap(K key, V item) {
        // Registering with the queue is what lets poll() find the key and drop it once the value
        // has been collected.
        return new CacheReference(key, item, queue);
    }

    // Unwrap a CacheReference to get a value.
    private V unwrap(SoftReference<V> ref) {
        if (ref == null) {
            return null;
        }
        return ref.get();
    }

    // Clean up after deleted items.
    private void poll() {
        // Drains references that the collector has cleared and enqueued, and removes their keys,
        // so lookups and iteration skip most dead entries. Only wrap() registers references with
        // this queue, so every item taken here is a CacheReference. A key put again since holds a
        // newer reference, and keeps it.
        for (Reference<? extends V> ref = queue.poll(); ref != null; ref = queue.poll()) {
            CacheReference cRef = (CacheReference) ref;
            if (target.get(cRef.getKey()) == cRef) {
                remove(cRef.getKey());
            }
        }
    }

    @Override
    public boolean containsKey(Object key) {
        poll();
        return target.containsKey(key);
    }

    @Override
    public V get(Object key) {
        poll();
        // Returns null both when the key is absent and when its value was collected but not yet
        // polled.
        return unwrap(target.get(key));
    }

    @Override
    public V put(K key, V value) {
        poll();
        // Returns the previous value, or null if there was none or it had already been collected.
        return unwrap(target.put(key, wrap(key, value)));
    }

    @Override
    public int size() {
        poll();
        return target.size();
    }

    @Override
    public V remove(Object key) {
        poll();
        return unwrap(target.remove(key));
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        poll();

        // Make sure we always return the same object to be efficient,
        // as the contract doesn't specify always returning a new set.
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    @Override
    public Set<K> keySet() {
        poll();
        return target.keySet();
    }

    @Override
    public String toString() {
        poll();
        return target.toString();
    }

    @Override
    public boolean equals(Object o) {
        poll();
        if (o instanceof CacheMap) {
            CacheMap<?, ?> other = (CacheMap<?, ?>) o;
            // Both maps are drained first, so entries cleared in either map do not affect the
            // comparison.
            other.poll();

            return target.equals(other.target);
        }
        return false;
    }

    @Override
    public int hashCode() {
        poll();
        return target.hashCode();
    }
}
