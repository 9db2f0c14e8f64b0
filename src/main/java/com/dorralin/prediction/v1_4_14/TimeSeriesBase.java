/*
 * Reads the model's time-series settings from its metadata once, at construction, and turns raw
 * input maps into rows for the wrapped predictor. The date column, series-ID column and date
 * format pass through as text, while the time step and the two windows are parsed from bracketed
 * "a,b" strings into pairs. Field initializers and the constructor body both run after
 * super(predictor) returns, so they see whatever modelInfo the base constructor left, and a null
 * modelInfo makes every setting null.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class TimeSeriesBase extends PredictorBase<TimeSeriesPredictor, TimeSeriesRegressionScoreEventInfo>  {
    /**
     * Integer from the first element, second element kept as raw text; split does not trim, so
     * "[1, DAY]" gives " DAY" with its leading space.
     */
    protected final Map.Entry<Integer, String> timeStep;
    /**
     * Pair (smaller, larger) of the absolute window bounds, or null when the metadata item is
     * absent; fw below follows the same rule.
     */
    protected final Map.Entry<Integer, Integer> fdw;
    protected final Map.Entry<Integer, Integer> fw;
    protected final String dateColumnName = getModelInfoItem("Date-Index-Field");
    protected final String seriesIdColumnName = getModelInfoItem("Series-ID-Column");
    protected final String dateFormat;

    protected TimeSeriesBase(TimeSeriesPredictor predictor) {
        super(predictor);
        // Parsing is eager, so malformed metadata makes construction throw rather than failing
        // later during scoring.
        timeStep = getTimeStep(getModelInfoItem("Time-Step"));
        fdw = getPositiveWindow(getModelInfoItem("Feature-Derivation-Window"));
        fw = getPositiveWindow(getModelInfoItem("Forecast-Window"));
        dateFormat = getModelInfoItem("Date-Format");
    }

    /**
     * One row per input map, kept in input order.
     */
    protected ArrayList<Row> extractRows(ArrayList<Map<String, ?>> inputs) {
        ArrayList<Row> result = new ArrayList<>(inputs.size());
        for (Map<String, ?> in : inputs) {
            result.add(extractFeatures(in));
        }
        return result;
    }

    /**
     * Example: "[-24,-1]" becomes "-24,-1", then the absolute values 24 and 1, giving the pair (1,
     * 24). Integer.parseInt does not trim, so "[-24, -1]" throws NumberFormatException.
     */
    private Map.Entry<Integer, Integer> getPositiveWindow(String stringRepresentation) {
        if (stringRepresentation == null) {
            return null;
        }
        // The first and last characters are dropped without checking what they are; a string
        // shorter than two characters throws StringIndexOutOfBoundsException.
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length()-1);
        String[] windowValues = stringRepresentation.split(",");
        int firstValue = Math.abs(Integer.parseInt(windowValues[0]));
        int secondValue = Math.abs(Integer.parseInt(windowValues[1]));
        return new AbstractMap.SimpleEntry<>(Math.min(firstValue, secondValue), Math.max(firstValue, secondValue));
    }

    /**
     * Unlike the windows, the count keeps its sign and is not reordered: "[1,DAY]" gives (1,
     * "DAY"). Elements after the second are ignored.
     */
    private Map.Entry<Integer,String> getTimeStep(String stringRepresentation) {
        if (stringRepresentation == null) {
            return null;
        }
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length()-1);
        String[] timeStepValues = stringRepresentation.split(",");
        return new AbstractMap.SimpleEntry<>(Integer.parseInt(timeStepValues[0]), timeStepValues[1]);
    }

    /**
     * A null modelInfo yields null instead of throwing, so every setting above becomes null rather
     * than breaking construction.
     */
    private String getModelInfoItem(String name) {
        if (modelInfo==null) {
            return null;
        }
        return modelInfo.get(name);
    }
}
