/*
 * Adapts a BluePrintFacade that maps a Row to a Double to the RegressionPredictor interface,
 * passing each call straight through, and exposes the model metadata from the facade's config
 * blueprint.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.RegressionPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.util.Map;

/**
 * A regression model read from a model folder.
 */
public class RegressionBlueprintFacade implements RegressionPredictor {

    private final BluePrintFacade<Row, Double> facade;

    public RegressionBlueprintFacade(BluePrintFacade<Row, Double> facade) {
        this.facade = facade;
    }

    @Override
    public double score(Row rowToScore) throws Exception {
        return facade.score(rowToScore);
    }

    @Override
    public Score<Double> scoreRegressionWithExplanations(Row row, ExplanationParams params) throws Exception {
        return facade.scoreRegressionWithExplanations(row, params);
    }

    /**
     * PredictorBase fills a Row's doubles in this order, so values must follow it.
     */
    @Override
    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    /**
     * Not an override: PredictorBase finds this public method by name and, without it, leaves the
     * model info null.
     */
    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}
