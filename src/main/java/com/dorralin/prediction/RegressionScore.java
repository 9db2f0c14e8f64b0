/*
 * Holds a regression value and its explanations, set once in the constructor and returned
 * unchanged through the Score interface.
 */
package com.dorralin.prediction;

import java.util.List;

/**
 * A predicted value with its explanations.
 */
public class RegressionScore implements Score<Double> {

    private final double score;
    private final List<Explanation> explanations;

    public RegressionScore(double score, List<Explanation> explanations) {
        this.score = score;
        this.explanations = explanations;
    }

    @Override
    public Double getScore() {
        // The stored primitive is autoboxed here, so the result is never null.
        return score;
    }

    @Override
    public List<Explanation> getExplanations() {
        return explanations;
    }
}
