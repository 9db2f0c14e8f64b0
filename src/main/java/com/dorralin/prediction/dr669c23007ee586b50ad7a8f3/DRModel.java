/*
 * Wraps a BluePrintFacade created from the bp.json resource in this model's package and delegates
 * every scoring and predictor-name query to it. The main method checks that same blueprint
 * configuration through CheckBluePrint in non-concurrent mode.
 */
package com.dorralin.prediction.dr669c23007ee586b50ad7a8f3;

import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.general.v1_4_14.CheckBluePrint;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class DRModel implements MulticlassPredictor, Serializable {

    public static final String VERSION = "v1_4_14"
;
    public static final String CONFIG_PATH = "/dr669c23007ee586b50ad7a8f3/bp.json"
;
    
    BluePrintFacade<Row, Map<String, Double>> scorer;

    /**
     * The versioned ClassificationPredictorImpl reads a field with this name reflectively, so
     * these labels are what it returns when this class is its predictor.
     */
    private String[] classLabels = {"setosa color", "versicolor", "viginica c g"};

    public DRModel() throws IOException {
        this(false);
    }

    /**
     * The lazy flag goes to BluePrintFacade.create; the no-argument constructor passes false.
     */
    public DRModel(boolean lazy) throws IOException {
        this.scorer = BluePrintFacade.create(CONFIG_PATH, lazy);
    }

    @Override
    public double score(Row row) throws Exception {
        Map<String, Double> classification = scorer.score(row);
        // Returns the value of whichever entry the returned map yields first. Which class that is
        // depends on the map's iteration order, and an empty map throws NoSuchElementException.
        return classification.entrySet().iterator().next().getValue();
    }

    @Override
    public Map<String, Double> classificationScore(Row row) throws Exception {
        return scorer.score(row);
    }

    public Score<Map<String, Double>> scoreClassificationWithExplanations(final Row row, final ExplanationParams params) throws Exception {
        return scorer.scoreClassificationWithExplanations(row, params);
    }

    @Override
    public String[] get_double_predictors() {
        return scorer.getDoublePredictors();
    }

    @Override
    public String[] get_string_predictors() {
        return scorer.getStringPredictors();
    }

    /**
     * Runs CheckBluePrint on this model's configuration path, with concurrent mode set to "false"
     * and the debug setting set to an empty string.
     */
    public static void main(String[] args) {
        CheckBluePrint cb = new CheckBluePrint();

        cb.configPath = CONFIG_PATH;
        cb.isConcurrentMode = "false";
        cb.isDebug = "";
        CheckBluePrint.run(cb);
    }
}
