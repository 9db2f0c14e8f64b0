/*
 * Adapts a BluePrintFacade that maps row lists to time-series score lists onto the
 * TimeSeriesPredictor interface. Predictor names and batch scoring are forwarded to the facade,
 * and single-row scoring is refused.
 */
package com.dorralin.prediction.v1_4_14;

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
        // Always throws; callers must use the batch overload that takes options.
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Row> rows, TimeSeriesOptions parameters) {
        // Options are stored on the facade first, so the score call that follows uses them; the
        // two steps must stay in this order.
        facade.setTsOptions(parameters);

        return facade.score(rows);
    }

    /**
     * Read through the facade's config on every call; nothing is cached here.
     */
    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}
