package org.welrano.utils;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

/**
 * Shaolin Bag.
 *
 * Dynamic bag that is cloneable and fast for iteration.
 * <br>
 * Implemented using Shaolin Tree Map with extra counter.
 *
 */
public class ShaolinBag<E> extends AbstractCollection<E> implements Cloneable, Serializable {

    private static final long serialVersionUID = -1474197453676159677L;

    /**
     * Maps each distinct element to its count, which is at least 1 because keys are removed at
     * zero. Invariant: weight equals the sum of all counts, and size() returns it.
     */
    private final ShaolinExt<E> map;

    // Class that adds the weight.
    private static class ShaolinExt<K> extends ShaolinMap<K, Integer> {

        private static final long serialVersionUID = 5285750948142783376L;

        // Weight of this bag.
        private int weight;

        public ShaolinExt() {
            super();
        }

        public ShaolinExt(Comparator<? super K> c) {
            super(c);
        }

        void incrementWeight() {
            weight++;
        }

        void decrementWeight() {
            weight--;
        }

        void setWeight(int weight) {
            this.weight = weight;
        }

        @Override
        protected int weight() {
            return weight;
        }

        @Override
        protected int entrySubSize(ShaolinMap.Entry<K, Integer> entry) {
            // Each key counts as its number of occurrences; a null count counts as 0.
            return entry.value == null ? 0 : entry.value;
        }
    }

    /**
     * Default constructor.
     */
    public ShaolinBag() {
        map = new ShaolinExt<E>();
    }

    /**
     * Constructor with comparator.
     *
     * @param c Comparator to use.
     */
    public ShaolinBag(Comparator<? super E> c) {
        map = new ShaolinExt<E>(c);
    }

    /**
     * Private constructor for clone.
     *
     * @param map ShaolinExt to clone.
     */
    @SuppressWarnings("unchecked")
    private ShaolinBag(ShaolinExt<E> map) {
        this.map = map;
    }

    private class ShaolinBagIterator implements Iterator<E> {

        private final Iterator<E> target;
        private E current = null;
        private int repeat = 0;

        public ShaolinBagIterator(Iterator<E> target) {
            this.target = target;
        }

        @Override
        public boolean hasNext() {
            if (repeat > 0) {
                return true;
            }
            return target.hasNext();
        }

        @Override
        public E next() {
            if (repeat > 0) {
                repeat--;
            } else {
                current = target.next();
                if (current != null) {
                    // Yields each key as many times as its count, so counts {3:2, 7:1} give 3, 3,
                    // 7. A null element is yielded once.
                    repeat = map.get(current) - 1;
                }
            }
            return current;
        }

        @Override
        public void remove() {
            // Removes the one occurrence last returned; the key goes with its last occurrence,
            // through the key iterator, and the repeats still pending stay.
            Integer count = map.get(current);
            if (count == 1) {
                target.remove();
            } else {
                map.put(current, count - 1);
                map.updateSizes(current);
            }
            map.decrementWeight();
        }
    }

    @Override
    public Iterator<E> iterator() {
        return new ShaolinBagIterator(map.keySet().iterator());
    }

    @Override
    public int size() {
        return map.weight;
    }

    @Override
    public boolean add(E o) {
        Integer count = map.get(o);
        if (count == null) {
            map.put(o, 1);
        } else {
            map.put(o, count + 1);
            // The count changed on an existing key, so updateSizes is called for it as well.
            map.updateSizes(o);
        }
        // Every add adds one to the weight, whether or not the key is new.
        map.incrementWeight();
        return true;
    }

    @Override
    public void clear() {
        map.clear();
        // The weight is a field of ShaolinExt that the map's clear cannot reach, so it is zeroed
        // here.
        map.setWeight(0);
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    /**
     * Get the index of element 'element'.
     *
     * Requires that 'element' implements Comparable!
     *
     * @param element Element to find.
     * @return Index of element.
     */
    public int indexOf(E element) {
        return map.indexOfKey(element);
    }

    /**
     * Retreive element at index.
     *
     * Requires that elements implement Comparable!
     *
     * @param index Index to retreive.
     * @return E at index.
     */
    public E get(int index) {
        return map.getKey(index);
    }

    @Override
    public boolean remove(Object o) {
        Integer count = map.get(o);
        if (count == null) {
            return false;
        } else if (count == 1) {
            map.remove(o);
            map.decrementWeight();
            return true;
        } else {
            // The cast is unchecked; a non-null count means o is a key of this bag.
            map.put((E) o, count - 1);
            map.updateSizes((E) o);
            map.decrementWeight();
        }

        return true;
    }

    @Override
    protected ShaolinBag<E> clone() {
        // The map field is final, so the clone receives map.clone() through the private
        // constructor.
        return new ShaolinBag<E>((ShaolinExt<E>) map.clone());
    }

    public static void main(String[] args) {
        for (int run = 0; run < 1000; run++) {
            int SIZE = 100;

            ShaolinBag<Integer> bag = new ShaolinBag<Integer>();
            Random rnd = new Random();
            int seed = rnd.nextInt();
            // The seed is printed and then reused, so a failing run can be repeated with new
            // Random(seed).
            System.out.println("Seed: " + seed);
            rnd = new Random(seed);
            for (int i = 0; i < SIZE; i++) {
                bag.add(rnd.nextInt(SIZE));
            }

            Integer[] arr = new Integer[SIZE];
            // 100 adds give a weight of 100, so the array is filled exactly, with repeats in
            // consecutive slots.
            bag.toArray(arr);

            System.out.println("Result: " + bag);

            int index = bag.indexOf(50);
            System.out.println("Index of 50: " + index);
            // indexOf and get are checked against positions in toArray; index is negative when 50
            // is absent. These asserts run only with -ea.
            assert index < 0 || arr[index] == 50;
            int value = bag.get(50);
            System.out.println("Item at 50: " + value);
            assert arr[50] == value;

            for (int i = 0; i < SIZE; i++) {
                bag.remove(rnd.nextInt(SIZE));
            }
        }
    }
}
