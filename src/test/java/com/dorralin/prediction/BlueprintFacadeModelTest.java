/*
 * Loads single-vertex blueprints through BlueprintFacadeModel and checks the predictor class that
 * each model type gives. Regression scores by name map and by position list and reports each
 * result to score-event subscribers. Classification maps a single probability onto two ordered
 * labels. A generic transformer returns one map per row, keyed by the class labels. A rating-table
 * vertex finds its named files in a folder named after its task, next to bp.json.
 */
package com.dorralin.prediction;

import com.dorralin.Params;
import com.dorralin.prediction.v1_4_14.BlueprintFacadeModel;
import com.dorralin.prediction.v1_4_14.ClassificationPredictorImpl;
import com.dorralin.prediction.v1_4_14.GenericPredictorImpl;
import com.dorralin.prediction.v1_4_14.RegressionPredictorImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BlueprintFacadeModelTest {
    /**
     * The task, kind and output size shared by the modeler vertices; the load helper adds the id,
     * inputs and parameter file.
     */
    static final String MODELER = "'task':'BaseModeler','kind':'modeler','outputSize':1";

    @TempDir
    Path dir;

    /** A folder holding bp.json over the numbers a and b with one vertex, and its parameters. */
    <T extends IPredictorInfo> T load(String type, String labels, String vertex, Params params) throws Exception {
        // Each model type gets its own folder, so several loads in one test do not overwrite each
        // other's bp.json.
        Path folder = Files.createDirectories(dir.resolve(type));
        params.saveAs(folder.resolve("v.bin"));
        Files.writeString(folder.resolve("bp.json"), ("{'model':{'type':'" + type + "','classLabels':[" + labels + "]},"
                + "'blueprint':{'isTS':false,'metaInfo':{'Kind':'" + type + "'},'doublePredictors':['a','b'],"
                + "'vertices':[{'id':'v'," + vertex + ",'inputs':['numeric'],'parameters':'v.bin'}]}}").replace('\'', '"'));
        // The predictor type is chosen by the caller's assignment target.
        return BlueprintFacadeModel.loadFromFilesystem(folder.resolve("bp.json").toString());
    }

    @Test
    void loadsEachModelTypeFromItsFolder() throws Exception {
        RegressionPredictorImpl regression = load("REGRESSION", "", MODELER, Params.sgdModeler(false, 0, 1, 2, 3));
        List<RegressionScoreEventInfo> events = new ArrayList<>();
        regression.getScoreEvent().getSubscribers().add(events::add);
        // By name: 1 + 2 * 1 + 3 * 2 = 9. The list at the next line is read by position: 1 + 0 - 3
        // = -2.
        assertEquals(9.0, regression.score(Map.of("a", 1, "b", 2)));
        assertEquals(-2.0, regression.score(List.of(0, -1)));
        // The subscriber saw one event per score, in call order.
        assertEquals(List.of(9.0, -2.0), events.stream().map(RegressionScoreEventInfo::getOutput).toList());
        // metaInfo from bp.json comes back unchanged as the model info.
        assertEquals(Map.of("Kind", "REGRESSION"), regression.getModelInfo());

        // One probability for two labels is the second label's.
        ClassificationPredictorImpl classification = load("CLASSIFICATION", "'no','yes'", MODELER, Params.sgdModeler(true, 1, 0, 1, -1));
        // 0 + 1 - 1 = 0, and logistic(0) = 0.5 for each label.
        assertEquals(Map.of("no", 0.5, "yes", 0.5), classification.score(Map.of("a", 1, "b", 1)));
        Map<String, Double> scores = classification.score(Map.of("a", 2, "b", 1));
        // The key order follows the class labels.
        assertEquals(List.of("no", "yes"), List.copyOf(scores.keySet()));
        // 2 - 1 = 1, and logistic(1) ≈ 0.7311 goes to "yes".
        assertEquals(0.7310585786300049, scores.get("yes"), 1e-15);
        assertEquals(1 - 0.7310585786300049, scores.get("no"), 1e-15);

        // The outputs match (a - 0) / 1 and (b - 1) / 2: (3, 5) gives (3, 2) and (-1, 1) gives
        // (-1, 0).
        GenericPredictorImpl generic = load("GENERIC", "'x','y'", "'task':'RST','kind':'transformer','outputSize':2",
                Params.tagged().doubles(0, 1).doubles(1, 2));
        List<? extends Map<String, ?>> maps = generic.scoreToMap(new ArrayList<>(List.of(Map.of("a", 3, "b", 5), Map.of("a", -1, "b", 1))));
        assertEquals(List.of(Map.of("x", 3.0, "y", 2.0), Map.of("x", -1.0, "y", 0.0)), maps);
        // The keys come back in label order, x then y.
        assertEquals(List.of("x", "y"), List.copyOf(maps.get(1).keySet()));
    }

    @Test
    void ratingTableVertexReadsItsNamedFilesThroughTheFolder() throws Exception {
        // The files sit in REGRESSION/RatingTableModel, next to the bp.json written by load, and
        // the vertex's own v.bin is empty.
        Path files = Files.createDirectories(dir.resolve("REGRESSION/RatingTableModel"));
        // Two numeric names and zero string names.
        new Params().intValue(2).string("a").string("b").intValue(0).saveAs(files.resolve("codegen_input_predictors"));
        new Params().doubleValue(10).saveAs(files.resolve("log_max"));
        Files.writeString(files.resolve("transparent.csv"), "Intercept: 0.5\nLink function: identity\n\n"
                + "Type,Feature Name,Transform1,Value1,Transform2,Value2,Coefficient\nNUM,b,,,,,2\n");
        RegressionPredictorImpl table = load("REGRESSION", "", "'task':'RatingTableModel','kind':'modeler','outputSize':1", new Params());
        // Only b has a coefficient: 0.5 + 2 * 3 = 6.5, and a has no effect.
        assertEquals(6.5, table.score(Map.of("a", 1, "b", 3)));
        assertEquals(0.5, table.score(Map.of("a", 7, "b", 0)));
    }
}
