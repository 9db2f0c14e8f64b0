package com.dorralin.prediction;

import java.util.Map;

/**
 * Scores rows given by column name or by position and returns class probabilities keyed by
 * label.
 */
public interface IClassificationPredictor extends IPredictorInfo {

    Map<String, Double> score(Map<String, ?> row);

    /** The values of the double predictors, then those of the string predictors. */
    Map<String, Double> score(Iterable<?> row);

    Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row);

    Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row);

    Score<Map<String, Double>> scoreWithExplanations(Map<String, ?> row, ExplanationParams params);

    Score<Map<String, Double>> scoreWithExplanations(Iterable<?> row, ExplanationParams params);

    String[] getClassLabels();

    Event<ClassificationScoreEventInfo> getScoreEvent();
}
