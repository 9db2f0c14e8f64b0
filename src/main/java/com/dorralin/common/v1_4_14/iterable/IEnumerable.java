package com.dorralin.common.v1_4_14.iterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A sequence that can be iterated again from the start. map and zip are lazy: their functions run
 * while the result is iterated, once for each pass.
 */
public interface IEnumerable<T> extends Iterable<T> {

    default <R> IEnumerable<R> map(Function<? super T, ? extends R> f) {
        return () -> {
            Iterator<T> it = iterator();
            return new Iterator<R>() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public R next() {
                    return f.apply(it.next());
                }
            };
        };
    }

    /** Pairs elements by position and stops at the end of the shorter sequence. */
    default <U, R> IEnumerable<R> zip(IEnumerable<U> other, BiFunction<? super T, ? super U, ? extends R> f) {
        return () -> {
            Iterator<T> left = iterator();
            Iterator<U> right = other.iterator();
            return new Iterator<R>() {
                public boolean hasNext() {
                    return left.hasNext() && right.hasNext();
                }

                public R next() {
                    return f.apply(left.next(), right.next());
                }
            };
        };
    }

    /** A new, mutable list of the elements. */
    default List<T> toList() {
        List<T> list = new ArrayList<>();
        forEach(list::add);
        return list;
    }
}
