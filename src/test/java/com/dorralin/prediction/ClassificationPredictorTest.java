/*
 * Exercises the classification predictor interface on one packaged model, reached two ways: loaded
 * from its configuration on disk through BlueprintFacadeModel, and wrapped in the package's
 * ClassificationPredictorImpl. The first test subscribes to the score event and scores by
 * feature-name map and by positional list. It checks that each call raises one event carrying the
 * very input, output and sender objects, and that absent and "NA" values score alike. The second
 * test checks the model id, the default explanation params and the labels that the packaged
 * predictor reports.
 */
package com.dorralin.prediction;

import com.dorralin.prediction.dr669c23007ee586b50ad7a8f3.DRModel;
import com.dorralin.prediction.v1_4_14.BlueprintFacadeModel;
import org.junit.jupiter.api.Test;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ClassificationPredictorTest {
    static final String[] LABELS = {"setosa color", "versicolor", "viginica c g"};

    @Test
    void mapApiScoresThePackagedModelFromDisk() throws Exception {
        IClassificationPredictor p = BlueprintFacadeModel.loadFromFilesystem(
                Paths.get(DRModel.class.getResource(DRModel.CONFIG_PATH).toURI()).toString());
        List<ClassificationScoreEventInfo> events = new ArrayList<>();
        // events::add keeps each event in call order, so events.get(0) belongs to the first score
        // call.
        p.getScoreEvent().getSubscribers().add(events::add);

        // Sepal width is given as the text "3.4", yet this scores equal to the list with the
        // number 3.4 on the next lines.
        Map<String, Object> setosa = Map.of("sepal length", 5.0, "sepal width", "3.4", "petal length", 1.5, "petal width", 0.2);
        Map<String, Double> scores = p.score(setosa);
        assertEquals(0.9483250011143864, scores.get("setosa color"), 1e-12);
        assertSame(setosa, events.get(0).getInput());
        assertSame(scores, events.get(0).getOutput());
        assertSame(p, events.get(0).getSender());
        // The list gives the features in column order; equal maps and a second event show that
        // both entry points raise the event.
        assertEquals(scores, p.score(List.of(5.0, 3.4, 1.5, 0.2)));
        assertEquals(2, events.size());

        // PNI puts its median 1.3 in the place of a missing value or a null token.
        Map<String, Object> row = new HashMap<>(Map.of("sepal length", 5.9, "sepal width", 2.8, "petal length", 4.3));
        assertEquals(0.7558786200534767, p.score(row).get("versicolor"), 1e-12);
        row.put("petal width", "NA");
        // Both scores equal the versicolor value for the full row with petal width 1.3 in
        // DRModelTest.
        assertEquals(0.7558786200534767, p.score(row).get("versicolor"), 1e-12);

        assertArrayEquals(LABELS, p.getClassLabels());
        // A model loaded from a folder reports no id and empty info, unlike the packaged predictor
        // below.
        assertNull(p.getModelId());
        assertEquals(Map.of(), p.getModelInfo());
    }

    @Test
    void packagedPredictorTakesItsIdFromItsPackage() throws Exception {
        IClassificationPredictor p = new com.dorralin.prediction.dr669c23007ee586b50ad7a8f3.ClassificationPredictorImpl(new DRModel()) {
        };
        // The id is the package name without its leading "dr".
        assertEquals("669c23007ee586b50ad7a8f3", p.getModelId());
        assertEquals(3, p.getDefaultPredictionExplanationParams().getMaxCodes());
        assertArrayEquals(LABELS, p.getClassLabels());
        assertEquals(0.0013321216648545609, p.score(List.of(6.6, 3.0, 5.6, 2.1)).get("setosa color"), 1e-12);
    }
}
