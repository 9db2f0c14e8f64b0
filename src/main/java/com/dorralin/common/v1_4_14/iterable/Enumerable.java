package com.dorralin.common.v1_4_14.iterable;

import java.util.Iterator;
import java.util.stream.IntStream;

/**
 * An IEnumerable over an existing Iterable, such as a list.
 */
public class Enumerable<T> implements IEnumerable<T> {
    private final Iterable<T> source;

    public Enumerable(Iterable<T> source) {
        this.source = source;
    }

    public static <T> IEnumerable<T> from(Iterable<T> source) {
        return new Enumerable<>(source);
    }

    /** start, start + step, ... while below stop. */
    public static IEnumerable<Integer> range(int start, int stop, int step) {
        return () -> IntStream.iterate(start, i -> i < stop, i -> i + step).iterator();
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }
}
