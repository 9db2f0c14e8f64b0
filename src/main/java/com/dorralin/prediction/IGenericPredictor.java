/*
 * Adds scoring of a list of map rows into ordered result maps, plus access to class labels, on top
 * of predictor info.
 */
package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface IGenericPredictor extends IPredictorInfo {

    List<LinkedHashMap<String, ?>> scoreToMap(ArrayList<? extends Map<String, ?>> dataForClassification);

    String[] getClassLabels();
}
