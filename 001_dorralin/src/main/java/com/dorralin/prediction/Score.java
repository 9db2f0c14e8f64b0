package com.dorralin.prediction;

/**
 * A prediction with what comes with it.
 */
public interface Score<T> {

    T getScore();
}
