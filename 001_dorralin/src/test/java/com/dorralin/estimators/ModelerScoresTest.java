package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static com.dorralin.estimators.EstimatorScoresTest.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each modeler read by name from its stream and scored. */
class ModelerScoresTest {

    /** A BaseModeler averaging its input (AVG2, identity link) plus the offset. */
    private static Params averaging(int... useCols) {
        return modeler(fields(false, false, 0, useCols, Double.NaN, Double.NaN, false), false, "AVG2", est().shortValue(0));
    }

    @Test
    void autoTunedNGramModelerPredictsAndVectorizes() throws Exception {
        Modeler m = Params.tagged().then(modeler(plain(), false, "AutoTunedNGram", ngram())).bool(false).bool(false)
                .estimator("AutoTunedNGramModeler");
        assertEquals(5, score(m, row(0.5, 5)), 1e-12);
        BaseDataStructure out = Params.out(2, 0);
        m.transform(row(-2, 0.25), out);
        assertArrayEquals(new double[] {0, 0.25}, values(out.d));
        // the dummy estimator scores zeros, one per string, and transforms nothing
        Modeler dummy = Params.tagged().then(modeler(plain(), false, "AutoTunedNGram", ngram())).bool(true).bool(false)
                .estimator("AutoTunedNGramModeler");
        assertEquals(1, score(dummy, row(Params.dense(5, 5), "a", "b")), 1e-12);
        out = row(9, 9);
        dummy.transform(row(-2, 0.25), out);
        assertArrayEquals(new double[] {9, 9}, values(out.d));
    }

    @Test
    void forecastDistanceModelerPicksTheNearestDistance() throws Exception {
        for (boolean boost : new boolean[] {false, true}) {
            Modeler m = Params.tagged().bool(boost).string("BaseModeler").intValue(2)
                    .intValue(1).then(averaging(0)).intValue(3).then(averaging(1)).estimator("ForecastDistanceModeler");
            BaseDataStructure[] rows = {row(2, 8), row(2, 8), row(2, 8)};
            double[] fds = {1, 3, 4};
            for (int i = 0; i < 3; i++) rows[i].forecast_distance = fds[i];
            List<BaseDataStructure> outs = m.predict(Enumerable.from(List.of(rows)), () -> Params.out(1, 0)).toList();
            double[] expected = {2, 8, 8};
            for (int i = 0; i < 3; i++) {
                assertEquals(fds[i], outs.get(i).forecast_distance);
                assertEquals(boost ? 0 : expected[i], outs.get(i).d.get(0));
                assertEquals(boost ? expected[i] : 0, outs.get(i).predictions_to_boost);
            }
        }
    }

    @Test
    void glmgModelersOverwriteTheFirstOutputOnly() throws Exception {
        String[] names = {"GLMG_with_inf_Code", "GLMG_with_nan_inf_Code", "GLMG_with_neg_inf_Code"};
        double[] firsts = {Double.POSITIVE_INFINITY, Double.NaN, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < 3; i++) {
            Modeler m = Params.tagged().then(modeler(plain(), true, "AVGBL",
                    Params.tagged().estimatorHeader(true, false, 3, 3).shortValue(0))).estimator(names[i]);
            assertArrayEquals(new double[] {firsts[i], 3.5, 4.5}, predict(m, 3, row(1, 2, 3, 4, 5, 6)));
            assertArrayEquals(new double[] {firsts[i], 0.5, 0.25}, predict(m, 3, row(1, 0.5, 0.25)));
        }
    }

    @Test
    void kmeansModelerGivesTheNearestCenter() throws Exception {
        Modeler m = Params.tagged().bool(false).intValue(3).intValue(2).rawDoubles(0, 0, 10, 0, 0, 10)
                .bool(false).doubleValue(0).estimator("KMeans");
        assertEquals(1, score(m, row(9, 1)));
        assertEquals(2, score(m, row(1, 8)));
        assertEquals(0, score(m, row(1, 1)));
    }

    @Test
    void sidModelerFallsBackToTheOffsetForUnseenSeries() throws Exception {
        Modeler m = Params.tagged().bool(false).bool(false).bool(false).shortValue(2).then(averaging())
                .intValue(1).string("a").estimator("SIDModeler");
        BaseDataStructure seen = shifted(1, 4, 6);
        seen.seriesId = "a";
        assertEquals(6, score(m, seen), 1e-12);
        BaseDataStructure unseen = shifted(1, 4, 6);
        unseen.seriesId = "b";
        assertEquals(Math.E, score(m, unseen), 1e-12);
    }

    @Test
    void xlModelerBoostsTheLoggedPredictionWithinTheClip() throws Exception {
        // boosting with link 2 turns offset clipping on, here at 10
        Modeler m = Params.tagged().bool(false).bool(true).bool(true).shortValue(2)
                .then(modeler(fields(false, false, 10, new int[0], Double.NaN, Double.NaN, false), false, "GLM2", glm2(4, 0, 1)))
                .estimator("XLModeler");
        double[] boosts = {2, 1e6, 0};
        double[] expected = {2 * Math.E, Math.exp(10), 1e-3};
        for (int i = 0; i < 3; i++) {
            BaseDataStructure in = row(i == 0 ? 1 : 0);
            in.predictions_to_boost = boosts[i];
            assertEquals(expected[i], score(m, in), 1e-12);
        }
    }

    @Test
    void xlfModelerZeroesTheOutputWhenItHasNoFeatures() throws Exception {
        for (boolean empty : new boolean[] {false, true}) {
            Modeler m = averaging().bool(empty).estimator("XLFModeler");
            for (double v : new double[] {2, 5}) {
                BaseDataStructure out = row(7);
                m.predict(row(v, v), out);
                assertEquals(empty ? 0 : v, out.d.get(0));
            }
        }
    }

    @Test
    void transformedInputModelerScoresTheTransformedRow() throws Exception {
        Modeler m = Params.tagged().then(averaging()).string("Clipper").bool(false).intValue(2).then(clipper())
                .estimator("TransformedInputModeler");
        BaseDataStructure in = row(5, 0.5);
        assertEquals(0.75, score(m, in), 1e-12);
        assertEquals(0, score(m, row(-1, -1)), 1e-12);
        assertEquals(5, in.d.get(0));
    }
}
