/*
 * Averages the outputs of several sigmoid calibrators for one score and returns a two-class pair,
 * the negative class first and the averaged positive probability second.
 */
package com.dorralin.estimators.v1_4_14;

import java.io.Serializable;

public class UedaAnomalyCalibrationCVEstimator implements Serializable {
    SigmoidCalibration[] calibrators;

    public UedaAnomalyCalibrationCVEstimator(SigmoidCalibration[] calibrators) {
        this.calibrators = calibrators;
    }

    public double[] predictProba(double value) {

        double mean = 0;
        for (int i = 0; i < calibrators.length; ++i) {
            double prediction = calibrators[i].calibrate(value);
            // A NaN calibrator output counts as 0 but still counts toward the divisor.
            prediction = Double.isNaN(prediction) ? 0 : prediction;
            mean += prediction;
        }
        mean /= calibrators.length;

        return new double[]{1.0 - mean, mean};
    }
}
