package com.dorralin.estimators.v1_4_14;

import java.io.Serializable;

/**
 * Scales a value from [min, max] to [0, 1] and caps the result to that range.
 */
public class MinMaxScaleCapper implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double min;
    private final double max;

    public MinMaxScaleCapper(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double transform(double value) {
        double scaled = (value - min) / (max - min);
        return Math.min(Math.max(scaled, 0), 1);
    }
}
