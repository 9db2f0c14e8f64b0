package com.dorralin.common.v1_4_14;

import java.util.Map;

/**
 * A model scored from a rating table: the predictors it reads, by name and position.
 */
public interface IRatingTable {

    Map<String, Integer> getDoublePredictorsMap();

    Map<String, Integer> getStringPredictorsMap();

    String[] getDoublePredictors();

    String[] getStringPredictors();
}
