package com.dorralin.prediction.v1_4_14;

import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.prediction.Row;

import java.util.Map;

/**
 * A generic model read from a model folder: each row gives one value per output name, the
 * model's class labels naming the outputs.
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
            throw new UnsupportedOperationException("Time-series generic models cannot be scored yet");
        }
        return ((BluePrintFacade<Row, Map<String, Double>>) facade).score(rowToScore);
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
