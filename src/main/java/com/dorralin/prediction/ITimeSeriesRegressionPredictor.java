/*
 * Declares the public time-series regression predictor: four score overloads that differ only in
 * how the forecast points are given, plus getters for the model's series, date, step and window
 * settings and its score event.
 */
package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scores a batch of rows of one or more series and returns forecasts.
 */
public interface ITimeSeriesRegressionPredictor extends IPredictorInfo {

    /**
     * Gives no forecast point, leaving the choice to the implementation.
     */
    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows);

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint);

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate);

    List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, TimeSeriesOptions options);

    String getSeriesIdColumnName();

    String getDateColumnName();

    Map.Entry<Integer, String> getTimeStep();

    Map.Entry<Integer, Integer> getFeatureDerivationWindow();

    Map.Entry<Integer, Integer> getForecastWindow();

    String getDateFormat();

    Event<TimeSeriesRegressionScoreEventInfo> getScoreEvent();
}
