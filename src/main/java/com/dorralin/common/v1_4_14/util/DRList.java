package com.dorralin.common.v1_4_14.util;

import java.util.List;

/**
 * A list with the numpy-like slicing and indexing the time-series tasks use. Slices are new,
 * independent lists; the replace methods change this list in place.
 */
public interface DRList<T> extends List<T> {

    /** The largest element by natural order. */
    T max();

    /** The smallest element by natural order. */
    T min();

    T first();

    T last();

    /** The first n elements, as Python's y[:n] (n is clamped to the size). */
    DRList<T> getFromStart(int n);

    /** The last n elements in their order, as Python's y[-n:] (n is clamped to the size). */
    DRList<T> getFromEnd(int n);

    /** The elements at the given positions, in that order. */
    DRList<T> getByIndex(DRList<Long> idx);

    /** Sets this[idx[k]] = vals[k] for each k. */
    void replaceByIndex(DRList<Long> idx, DRList<T> vals);

    /** Overwrites the leading vals.size() elements with vals; the size is kept. */
    void replaceFromStartWith(DRList<T> vals);
}
