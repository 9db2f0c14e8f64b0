/*
 * Holds one feature's contribution to a prediction as a name, a value and a strength; all three
 * fields are final, set once in the constructor and only read afterwards.
 */
package com.dorralin.prediction;

import java.io.Serializable;

/**
 * How much one feature's value moved a prediction.
 */
public class Explanation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * XEMP is the only explanation type declared, and ExplanationParams carries one of these
     * values.
     */
    public enum ExplanationType { XEMP }

    private final String featureName;
    private final Object featureValue;
    private final double strength;

    public Explanation(String featureName, Object featureValue, double strength) {
        this.featureName = featureName;
        this.featureValue = featureValue;
        this.strength = strength;
    }

    public String getFeatureName() {
        return featureName;
    }

    public Object getFeatureValue() {
        return featureValue;
    }

    public double getStrength() {
        return strength;
    }
}
