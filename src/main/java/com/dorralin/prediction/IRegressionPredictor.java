package com.dorralin.prediction;

import java.util.Map;

/**
 * Scores rows given by column name or by position and returns the predicted value.
 */
public interface IRegressionPredictor extends IPredictorInfo {

    Double score(Map<String, ?> row);

    /** The values of the double predictors, then those of the string predictors. */
    Double score(Iterable<?> row);

    Score<Double> scoreWithExplanations(Map<String, ?> row);

    Score<Double> scoreWithExplanations(Iterable<?> row);

    /** Null params take the model's defaults. */
    Score<Double> scoreWithExplanations(Map<String, ?> row, ExplanationParams params);

    Score<Double> scoreWithExplanations(Iterable<?> row, ExplanationParams params);

    Event<RegressionScoreEventInfo> getScoreEvent();
}
