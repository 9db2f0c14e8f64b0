/*
 * Maps a raw score into (0, 1) through a logistic curve with fixed a and b.
 */
package com.dorralin.estimators.v1_4_14;

import java.io.Serializable;

public class SigmoidCalibration implements Serializable {
    private final double b;
    private final double a;

    public SigmoidCalibration(double a, double b) {
        this.a = a;
        this.b = b;
    }

    public double calibrate(double value) {
        // This equals 1/(1+exp(a*value+b)); with a = -2, b = 0 and value 1 it is expit(2), about
        // 0.88.
        return expit(-(a * value + b));
    }

    private double expit(double v) {
        return 1.0 / (1.0 + Math.exp(-v));
    }
}
