/*
 * Holds two values that are set once through create and read back through the two getters. Nothing
 * checks them, so either may be null.
 */
package com.dorralin.common.v1_4_14.tuple;

import java.io.Serializable;

/**
 * An immutable pair.
 */
public final class Tuple<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A firstItem;
    private final B secondItem;

    /**
     * The constructor is private, so create is the only way to build a pair, and the type
     * arguments are inferred from its call.
     */
    private Tuple(A firstItem, B secondItem) {
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    public static <A, B> Tuple<A, B> create(A firstItem, B secondItem) {
        return new Tuple<>(firstItem, secondItem);
    }

    public A getFirstItem() {
        return firstItem;
    }

    public B getSecondItem() {
        return secondItem;
    }
}
