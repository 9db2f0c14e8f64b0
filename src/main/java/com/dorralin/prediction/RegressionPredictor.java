/*
 * Declares a regression model that scores a prepared Row, alone or with explanations, and names
 * its double and string predictors.
 */
package com.dorralin.prediction;

/**
 * A regression model scoring prepared rows.
 */
public interface RegressionPredictor {

    double score(Row row) throws Exception;

    Score<Double> scoreRegressionWithExplanations(Row row, ExplanationParams params) throws Exception;

    String[] get_double_predictors();

    String[] get_string_predictors();
}
