/*
 * Three one-row scores; by default, BaseEstimator derives the margin and probability from predict.
 */
package com.dorralin.common.v1_4_14;

/**
 * Scores one prepared row.
 */
public interface Estimator {

    double predict(BaseDataStructure in) throws Exception;

    double predict_margin(BaseDataStructure in) throws Exception;

    double predict_proba(BaseDataStructure in) throws Exception;
}
