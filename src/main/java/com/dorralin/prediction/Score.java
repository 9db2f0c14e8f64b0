package com.dorralin.prediction;

import java.util.List;

/**
 * A prediction with what comes with it.
 */
public interface Score<T> {

    T getScore();

    /** The explanations of the prediction, strongest first; none by default. */
    default List<Explanation> getExplanations() {
        return List.of();
    }
}
