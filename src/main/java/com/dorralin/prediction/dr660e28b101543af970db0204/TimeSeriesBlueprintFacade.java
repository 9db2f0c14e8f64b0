/*
 * Adapts a blueprint facade to the TimeSeriesPredictor interface. Batch scoring stores the
 * time-series options on the wrapped facade and then scores the rows, while single-row scoring
 * always throws.
 */
package com.dorralin.prediction.dr660e28b101543af970db0204;

import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeSeriesBlueprintFacade implements TimeSeriesPredictor {

    private BluePrintFacade<List<Row>, List<TimeSeriesScore<Double>>> facade;

    TimeSeriesBlueprintFacade(BluePrintFacade<List<Row>, List<TimeSeriesScore<Double>>> facade) {
        this.facade = facade;
    }

    @Override
    public double score(Row rowToScore) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] get_double_predictors()  {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors()  {
        return facade.getStringPredictors();
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> rows, TimeSeriesOptions parameters) {
        // The options are kept as state on the wrapped facade, so they must be set before score
        // runs, and calls that interleave on one instance see whichever options were set last.
        facade.setTsOptions(parameters);
        return facade.score(rows);
    }

    public Map<String, String> getModelInfo(){
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}
