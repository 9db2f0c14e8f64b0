package com.dorralin.prediction;

import java.util.List;

/**
 * The synthetic values of one feature and their weights, which explanations put in the place of
 * the feature's own value.
 */
public class FeatureImpact<T> {

    private List<T> values;
    private double[] weights;

    public FeatureImpact(List<T> values, double[] weights) {
        this.values = values;
        this.weights = weights;
    }

    public List<T> getValues() {
        return values;
    }

    public double[] getWeights() {
        return weights;
    }
}
