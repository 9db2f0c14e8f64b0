/*
 * Tests prediction explanations. A feature's strength is the prediction on the model's link scale
 * minus the weighted mean of predictions with that feature set to each of its feature-impact
 * values. The explanations come sorted by absolute strength and are cut to maxCodes, and the score
 * must lie above thresholdHigh or below thresholdLow for any to appear. The load helper writes a
 * one-vertex blueprint over numeric columns a and b into a temp folder, so the linear models make
 * the expected strengths easy to work out by hand.
 */
package com.dorralin.prediction;

import com.dorralin.Params;
import com.dorralin.prediction.dr669c23007ee586b50ad7a8f3.DRModel;
import com.dorralin.prediction.v1_4_14.BlueprintFacadeModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExplanationTest {
    static final Map<String, Object> SETOSA = Map.of("sepal length", 5.0, "sepal width", 3.4, "petal length", 1.5, "petal width", 0.2);

    @TempDir
    Path dir;

    /** Equal weights over the synthetic values. */
    static FeatureImpact<?> impact(Object... values) {
        double[] weights = new double[values.length];
        // The weights sum to 1, so the strength subtracts a plain mean of the replaced
        // predictions.
        Arrays.fill(weights, 1.0 / values.length);
        return new FeatureImpact<>(List.of(values), weights);
    }

    /** Feature names and strengths, strongest first, e.g. {"a", 3.0}. */
    static void assertExplained(Score<?> score, Object... expected) {
        List<Explanation> explanations = score.getExplanations();
        // The expected values come as name and strength pairs, so their count is half the array;
        // no arguments means no explanations.
        assertEquals(expected.length / 2, explanations.size());
        for (int i = 0; i < explanations.size(); i++) {
            assertEquals(expected[2 * i], explanations.get(i).getFeatureName());
            // The strength must be passed as a double literal, because an Integer here throws
            // ClassCastException.
            assertEquals((double) expected[2 * i + 1], explanations.get(i).getStrength(), 1e-12);
        }
    }

    /** A folder whose one SGD vertex scores the numbers a and b. */
    <T extends IPredictorInfo> T load(String model, Params params) throws Exception {
        params.saveAs(dir.resolve("v.bin"));
        Files.writeString(dir.resolve("bp.json"), ("{'model':{" + model + "},'blueprint':{'doublePredictors':['a','b'],'vertices':[{'id':'v',"
                + "'task':'BaseModeler','kind':'modeler','outputSize':1,'inputs':['numeric'],'parameters':'v.bin'}]}}").replace('\'', '"'));
        return BlueprintFacadeModel.loadFromFilesystem(dir.resolve("bp.json").toString());
    }

    /** The first label's probability minus the mean of those with one feature at each of its quartiles. */
    @Test
    void drModelExplainsTheFirstClass() throws Exception {
        // The packaged params are looked up by model id, and withMaxCodes(2) keeps the two
        // strongest features.
        ExplanationParams params = ExplanationUtil.getModelExplanationParams("669c23007ee586b50ad7a8f3").withMaxCodes(2);
        DRModel model = new DRModel();
        Score<Map<String, Double>> score = model.scoreClassificationWithExplanations(new Row(new double[] {5.0, 3.4, 1.5, 0.2}, new String[0]), params);
        assertEquals(0.9483250011143864, score.getScore().get("setosa color"), 1e-12);
        assertExplained(score, "sepal width", 0.16816567419381367, "petal length", 0.07280368582808672);
        score = model.scoreClassificationWithExplanations(new Row(new double[] {5.9, 2.8, 4.3, 1.3}, new String[0]), params);
        assertExplained(score, "sepal width", -0.21949558314512646, "petal length", -0.15317318357845056);
        // getFeatureValue reports the row's own input for that feature, not an impact value.
        assertEquals(2.8, score.getExplanations().get(0).getFeatureValue());
    }

    /** The packaged params: 3 codes, outside [0.2, 0.8]; the order is by absolute strength. */
    @Test
    void predictorExplainsMapsAndListsWithItsPackagedParams() throws Exception {
        IClassificationPredictor p = new com.dorralin.prediction.dr669c23007ee586b50ad7a8f3.ClassificationPredictorImpl(new DRModel()) {
        };
        assertExplained(p.scoreWithExplanations(SETOSA),
                "sepal width", 0.16816567419381367, "petal length", 0.07280368582808672, "petal width", -0.019932598841424176);
        assertExplained(p.scoreWithExplanations(List.of(6.6, 3.0, 5.6, 2.1)),
                "petal length", -0.2714222439462967, "petal width", -0.08808253822948217, "sepal length", -0.001321483999651168);
        // 0.66 lies inside the thresholds.
        assertExplained(p.scoreWithExplanations(List.of(5.6, 2.9, 3.0, 0.9)));
    }

    /** 1 + 2a on the log scale of its metric; b changes nothing and gets 0. A folder model's defaults explain nothing. */
    @Test
    void regressionFolderExplainsItsValue() throws Exception {
        // Per the method comment the model is 1 + 2a, and the Poisson metric puts explanations on
        // the log scale.
        IRegressionPredictor p = load("'type':'REGRESSION','metric':'Poisson Deviance'", Params.sgdModeler(false, 0, 1, 2, 0));
        ExplanationParams params = new ExplanationParamsImpl().withMaxCodes(2).withThresholdHigh(5)
                .withFeatureImpact(Map.of("a", impact(1, 2), "b", impact(0.0, 10.0)));
        Score<Double> score = p.scoreWithExplanations(Map.of("a", 3, "b", 5), params);
        // 1 + 2 * 3 = 7.
        assertEquals(7.0, score.getScore());
        // Setting a to 1 and to 2 gives 3 and 5, hence log 7 minus the mean of log 3 and log 5;
        // b's values 0 and 10 both leave 7.
        assertExplained(score, "a", Math.log(7) - (Math.log(3) + Math.log(5)) / 2, "b", 0.0);
        // log(7 / sqrt(15)) is the same number written as a single log.
        assertExplained(p.scoreWithExplanations(List.of(3, 5), params), "a", Math.log(7 / Math.sqrt(15)), "b", 0.0);
        score = p.scoreWithExplanations(List.of(3, 5));
        assertEquals(7.0, score.getScore());
        // Without explicit params the folder model explains nothing, though it still scores 7.
        assertExplained(score);
    }

    /**
     * A binary model explains the second label's probability sigmoid(a - b) on the log-odds
     * scale: at a = 2, b = 1 it is sigmoid(1) = 0.731; a at 1 gives 1 - 0, b at 3 gives 1 + 1.
     */
    @Test
    void thresholdsAndMaxCodesPickWhatIsExplained() throws Exception {
        IClassificationPredictor p = load("'classLabels':['no','yes']", Params.sgdModeler(true, 1, 0, 1, -1));
        ExplanationParams params = new ExplanationParamsImpl().withMaxCodes(5).withFeatureImpact(Map.of("a", impact(1), "b", impact(3)));
        Map<String, Integer> row = Map.of("a", 2, "b", 1);
        // With neither threshold set, nothing is explained.
        assertExplained(p.scoreWithExplanations(row, params));
        // 0.731 is above 0.7, so both features are explained, b first by its larger absolute
        // strength.
        assertExplained(p.scoreWithExplanations(row, params.withThresholdHigh(0.7)), "b", 2.0, "a", 1.0);
        // 0.731 is not above 0.75.
        assertExplained(p.scoreWithExplanations(row, params.withThresholdHigh(0.75)));
        // 0.731 is below a low threshold of 0.75.
        assertExplained(p.scoreWithExplanations(row, params.withThresholdLow(0.75)), "b", 2.0, "a", 1.0);
        assertExplained(p.scoreWithExplanations(row, params.withThresholdLow(0.7)));
        // maxCodes 1 keeps only the strongest feature.
        assertExplained(p.scoreWithExplanations(row, params.withThresholdHigh(0.7).withMaxCodes(1)), "b", 2.0);
        assertEquals(0.7310585786300049, p.scoreWithExplanations(row, params).getScore().get("yes"), 1e-15);
    }
}
