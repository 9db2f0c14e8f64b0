/*
 * Exposes the versioned classification predictor under this model's package, passing the wrapped
 * predictor straight to the parent constructor.
 */
package com.dorralin.prediction.dr669c23007ee586b50ad7a8f3;

import com.dorralin.prediction.MulticlassPredictor;

public class ClassificationPredictorImpl extends com.dorralin.prediction.v1_4_14.ClassificationPredictorImpl {
    protected ClassificationPredictorImpl(MulticlassPredictor predictor) {
        super(predictor);
    }
}
