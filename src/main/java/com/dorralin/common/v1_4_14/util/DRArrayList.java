/*
 * Implements the DRList slicing and indexing on ArrayList storage. The slices copy their range
 * into a new DRArrayList, so changing one leaves this list alone, while the replace methods write
 * through set into this list.
 */
package com.dorralin.common.v1_4_14.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The DRList the tasks build and read: an ArrayList with the DRList slices.
 */
public class DRArrayList<T> extends ArrayList<T> implements DRList<T> {
    private static final long serialVersionUID = 1L;

    public DRArrayList() {
    }

    public DRArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    public DRArrayList(Collection<? extends T> values) {
        super(values);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T max() {
        // Elements must be mutually Comparable, and an empty list throws NoSuchElementException.
        return (T) Collections.max((List) this);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T min() {
        return (T) Collections.min((List) this);
    }

    @Override
    public T first() {
        return get(0);
    }

    @Override
    public T last() {
        return get(size() - 1);
    }

    @Override
    public DRList<T> getFromStart(int n) {
        // Clamps n to the range 0..size: with size 5, n=7 takes all 5 elements and n=-2 takes
        // none.
        return new DRArrayList<>(subList(0, Math.max(0, Math.min(n, size()))));
    }

    @Override
    public DRList<T> getFromEnd(int n) {
        // With size 5 and n=2 the range is 3..5. An n above size starts at 0, but a negative n
        // puts the start past size, and subList throws.
        return new DRArrayList<>(subList(Math.max(0, size() - n), size()));
    }

    @Override
    public DRList<T> getByIndex(DRList<Long> idx) {
        DRList<T> values = new DRArrayList<>(idx.size());
        for (Long i : idx) {
            values.add(get(i.intValue()));
        }
        return values;
    }

    @Override
    public void replaceByIndex(DRList<Long> idx, DRList<T> vals) {
        // Walks idx, so vals needs at least idx.size() elements, and set never grows the list, so
        // each index must already be in range.
        for (int k = 0; k < idx.size(); k++) {
            set(idx.get(k).intValue(), vals.get(k));
        }
    }

    @Override
    public void replaceFromStartWith(DRList<T> vals) {
        for (int k = 0; k < vals.size(); k++) {
            set(k, vals.get(k));
        }
    }
}
