/*
 * Checks DRModel's multiclass scores on one row of each class, for a model built with no argument,
 * one built with the true flag, and one passed through Java serialisation. All three paths must
 * give the same numbers to within 1e-12.
 */
package com.dorralin.prediction;

import com.dorralin.prediction.dr669c23007ee586b50ad7a8f3.DRModel;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DRModelTest {
    static final List<String> LABELS = List.of("setosa color", "versicolor", "viginica c g");

    static Row row(double... d) {
        // A row with numeric values only and no string columns.
        return new Row(d, new String[0]);
    }

    /** Imputed, standardised by median and MAD, then three logistic margins normalised. */
    static void assertScores(MulticlassPredictor model) throws Exception {
        assertClasses(model.classificationScore(row(5.0, 3.4, 1.5, 0.2)), 0.9483250011143864, 0.051666286537471615, 8.71234814190607e-06);
        assertClasses(model.classificationScore(row(5.9, 2.8, 4.3, 1.3)), 0.14270584319054141, 0.7558786200534767, 0.10141553675598185);
        assertClasses(model.classificationScore(row(6.6, 3.0, 5.6, 2.1)), 0.0013321216648545609, 0.27769247941110065, 0.7209753989240448);
        // score() returns the first label's probability, which is the first entry expected for the
        // same row on the line above.
        assertEquals(0.14270584319054141, model.score(row(5.9, 2.8, 4.3, 1.3)), 1e-12);
    }

    static void assertClasses(Map<String, Double> scores, double... expected) {
        // The map must keep its keys in label order, since List.copyOf compares sequences rather
        // than sets.
        assertEquals(LABELS, List.copyOf(scores.keySet()));
        assertArrayEquals(expected, scores.values().stream().mapToDouble(Double::doubleValue).toArray(), 1e-12);
        // The normalised probabilities must sum to 1.
        assertEquals(1, scores.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-12);
    }

    @Test
    void scoresRowsOfEachClass() throws Exception {
        assertScores(new DRModel());
    }

    @Test
    void lazyAndDeserializedModelsScoreTheSame() throws Exception {
        assertScores(new DRModel(true));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes and flushes the stream before its bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new DRModel());
        }
        assertScores((DRModel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
