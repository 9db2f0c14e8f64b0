package com.dorralin.prediction.v1_4_14;

import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A generic model read from a model folder: each row gives one value per output name, the
 * model's class labels naming the outputs. A time-series model scores its rows together, at the
 * forecast point they give, with one score per forecast row.
 */
public class GenericBlueprintFacade {

    private final BluePrintFacade<?, ?> facade;
    private final boolean isTS;

    public GenericBlueprintFacade(BluePrintFacade<?, ?> facade, boolean isTS) {
        this.facade = facade;
        this.isTS = isTS;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Double> score(Row rowToScore) {
        if (isTS) {
            throw new UnsupportedOperationException("A time-series model scores its rows together, with scoreTimeSeries");
        }
        return ((BluePrintFacade<Row, Map<String, Double>>) facade).score(rowToScore);
    }

    @SuppressWarnings("unchecked")
    public List<TimeSeriesScore<Map<String, Double>>> scoreTimeSeries(ArrayList<Row> rows) {
        return ((BluePrintFacade<List<Row>, List<TimeSeriesScore<Map<String, Double>>>>) facade).score(rows);
    }

    public boolean isTS() {
        return isTS;
    }

    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    public String[] getClassLabels() {
        return facade.getConfigReader().getConfigModel().classLabels.toArray(new String[0]);
    }

    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}
