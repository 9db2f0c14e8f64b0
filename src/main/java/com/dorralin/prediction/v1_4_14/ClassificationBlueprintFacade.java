/*
 * Adapts a BluePrintFacade that returns class-to-probability maps to the MulticlassPredictor
 * interface, delegating scoring, explanations, predictor names and blueprint meta info to it.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.util.Map;

class ClassificationBlueprintFacade implements MulticlassPredictor {

    public ClassificationBlueprintFacade(BluePrintFacade<Row, Map<String, Double>> facade) {
        this.facade = facade;
        // Labels are copied from the configuration once, at construction. The versioned
        // ClassificationPredictorImpl looks up the field named classLabels by reflection, which is
        // how it reaches them.
        classLabels = facade.getConfigReader().getConfigModel().classLabels.toArray(new String[0]);
    }

    private BluePrintFacade<Row, Map<String, Double>> facade;

    public String[] classLabels;

    public Map<String, Double> classificationScore(Row rowToScore) throws Exception {
        return facade.score(rowToScore);
    }

    @Override
    public double score(Row rowToScore) throws Exception {
        Map<String, Double> classification = facade.score(rowToScore);
        // Returns the value of the first entry in the map's iteration order; an empty map throws
        // NoSuchElementException.
        return classification.entrySet().iterator().next().getValue();
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(final Row row, final ExplanationParams params) throws Exception {
        return facade.scoreClassificationWithExplanations(row, params);
    }

    @Override
    public String[] get_double_predictors() {
        return facade.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return facade.getStringPredictors();
    }

    public Map<String, String> getModelInfo() {
        return facade.getConfigReader().getConfigBluePrint().getMetaInfo();
    }
}
