/*
 * Base for time-series predictors that reads scoring settings from the model info map and turns
 * caller input maps into rows. Java runs the field initializers for the column names and date
 * format right after the superclass constructor returns. The constructor body then parses the time
 * step and both windows. Each value is null when the model info map or its entry is absent.
 */
package com.dorralin.prediction.dr660e28b101543af970db0204;

import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.v1_4_14.PredictorBase;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class TimeSeriesBase extends PredictorBase<TimeSeriesPredictor, TimeSeriesRegressionScoreEventInfo> {

    protected final Map.Entry<Integer, String> timeStep;
    protected final Map.Entry<Integer, Integer> fdw;
    protected final Map.Entry<Integer, Integer> fw;
    protected final String dateColumnName = getModelInfoItem("Date-Index-Field");
    protected final String seriesIdColumnName = getModelInfoItem("Series-ID-Column");
    protected final String dateFormat = getModelInfoItem("Date-Format");

    protected TimeSeriesBase(TimeSeriesPredictor predictor) {
        super(predictor);
        timeStep = getTimeStep(getModelInfoItem("Time-Step"));
        fdw = getPositiveWindow(getModelInfoItem("Feature-Derivation-Window"));
        fw = getPositiveWindow(getModelInfoItem("Forecast-Window"));
    }

    /**
     * Converts each input map in order with extractFeatures, so the result has one row per input
     * at the same position.
     */
    protected ArrayList<Row> extractRows(ArrayList<Map<String, ?>> inputs) {
        ArrayList<Row> result = new ArrayList<>(inputs.size());
        for (Map<String, ?> in : inputs) {
            result.add(extractFeatures(in));
        }
        return result;
    }

    /**
     * Strips the first and last character, splits on commas and takes the absolute value of the
     * first two numbers, returning them smallest first; e.g. "[-5,0]" gives 5 and 0, so the entry
     * is (0, 5). Values after the second are ignored.
     */
    private Map.Entry<Integer, Integer> getPositiveWindow(String stringRepresentation) {
        if (stringRepresentation == null)
            return null;
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
        String[] windowValues = stringRepresentation.split(",");

        int firstValue = Math.abs(Integer.parseInt(windowValues[0]));
        int secondValue = Math.abs(Integer.parseInt(windowValues[1]));

        return new AbstractMap.SimpleEntry<>(Math.min(firstValue, secondValue), Math.max(firstValue, secondValue));
    }

    /**
     * Uses the same bracket stripping as the windows, but keeps the sign of the number and the raw
     * text after the first comma; e.g. "[1,X]" gives (1, "X").
     */
    private Map.Entry<Integer, String> getTimeStep(String stringRepresentation) {
        if (stringRepresentation == null)
            return null;
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
        String[] timeStepValues = stringRepresentation.split(",");

        return new AbstractMap.SimpleEntry<>(Integer.parseInt(timeStepValues[0]), timeStepValues[1]);
    }

    private String getModelInfoItem(String name) {
        if (modelInfo == null)
            return null;
        return modelInfo.get(name);
    }
}
