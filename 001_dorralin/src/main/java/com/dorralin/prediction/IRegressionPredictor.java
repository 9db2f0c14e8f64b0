package com.dorralin.prediction;

import java.util.Map;

/**
 * Scores rows given by column name or by position and returns the predicted value.
 */
public interface IRegressionPredictor extends IPredictorInfo {

    Double score(Map<String, ?> row);

    /** The values of the double predictors, then those of the string predictors. */
    Double score(Iterable<?> row);

    Event<RegressionScoreEventInfo> getScoreEvent();
}
