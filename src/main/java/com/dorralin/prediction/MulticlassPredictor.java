/*
 * Declares a classification model that scores a prepared Row, as one number or as class
 * probabilities, and names its predictors.
 */
package com.dorralin.prediction;

import java.util.Map;

/**
 * A classification model scoring prepared rows.
 */
public interface MulticlassPredictor {

    double score(Row row) throws Exception;

    Map<String, Double> classificationScore(Row row) throws Exception;

    String[] get_double_predictors();

    String[] get_string_predictors();
}
