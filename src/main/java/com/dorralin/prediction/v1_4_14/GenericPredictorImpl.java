package com.dorralin.prediction.v1_4_14;

import com.dorralin.prediction.IGenericPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores batches of input maps with a generic model; each row gives a map of the outputs in the
 * order of the model's class labels. A time-series model gives one map per forecast row: its
 * timestamp, forecast point (epoch milliseconds), forecast distance and series id, then the outputs.
 */
public class GenericPredictorImpl extends PredictorBase<GenericBlueprintFacade, Void> implements IGenericPredictor, Serializable {
    private static final long serialVersionUID = 1L;

    protected GenericPredictorImpl(GenericBlueprintFacade predictor) {
        super(predictor);
    }

    @Override
    public List<LinkedHashMap<String, ?>> scoreToMap(ArrayList<? extends Map<String, ?>> dataForClassification) {
        List<LinkedHashMap<String, ?>> result = new ArrayList<>(dataForClassification.size());
        if (predictor.isTS()) {
            ArrayList<Row> rows = new ArrayList<>(dataForClassification.size());
            for (Map<String, ?> row : dataForClassification) {
                rows.add(extractFeatures(row));
            }
            for (TimeSeriesScore<Map<String, Double>> score : predictor.scoreTimeSeries(rows)) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("timestamp", score.getTimestamp());
                map.put("forecastPoint", score.getForecastPoint());
                map.put("forecastDistance", score.getForecastDistance());
                map.put("seriesId", score.getSeriesId());
                map.putAll(score.getScore());
                result.add(map);
            }
            return result;
        }
        for (Map<String, ?> row : dataForClassification) {
            result.add(new LinkedHashMap<>(predictor.score(extractFeatures(row))));
        }
        return result;
    }

    @Override
    public String[] getClassLabels() {
        return predictor.getClassLabels();
    }

    @Override
    public Class<?> getPredictorClass() {
        return IGenericPredictor.class;
    }
}
