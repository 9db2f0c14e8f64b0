package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;

import java.io.Serializable;

/**
 * Dummy estimator for the case when RatingTable
 * acts like a BaseModeler and both implement predict method
 */
class RatingTableDummyEstimator extends BaseEstimator implements Serializable {
    /**
     * The rating table reads its own parameters and computes its own predictions, so this
     * estimator only fills the estimator field; both methods throw if called.
     */
    @Override
    public double predict(BaseDataStructure in) throws Exception {
        throw new RuntimeException("The method [predict] does not have to be called for RatingTable");
    }

    @Override
    public void readParameters(DRDataInputStream dis) {
        throw new RuntimeException("The method [readParameters] does not have to be called for RatingTable");
    }
}
