/*
 * Builds a series of modeler types from tagged parameter streams, each read under the estimator
 * name passed last, and scores them. It relies on the helpers from EstimatorScoresTest (est,
 * fields, glm2, clipper, modeler, score, shifted). Two local builders supply the inner stages: a
 * column-averaging BaseModeler and an n-gram modeler made of GLM2 and Clipper. The tests check
 * routing by forecast distance, output overwrites, nearest-centre scoring, series fallback, boost
 * clipping and link transforms, as well as input transforms that leave the caller's row unchanged.
 */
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
        // Each use column selects the input columns to average: averaging(0) on row(2, 8) gives 2,
        // averaging(1) gives 8, and the call with no columns has no features at all.
        return modeler(fields(false, false, 0, useCols, Double.NaN, Double.NaN, false), false, "AVG2", est().shortValue(0));
    }

    /** GLM2 1 + 2 x0 + 3 x1 after Clippers into [0, 1], and the modeler's two flags. */
    private static Modeler ngram(int clippers, boolean dummy, boolean empty) throws Exception {
        // The estimator list holds two entries, GLM2 and then Clipper, with the clipper's own
        // parameters present only when clippers > 0.
        Params p = est().intValue(2).string("GLM2").then(glm2(0, 1, 2, 3)).string("Clipper").intValue(clippers);
        // With clippers = 0 nothing follows the count, which is why ngram(0, ...) scores the raw
        // row.
        if (clippers > 0) p.then(clipper());
        return Params.tagged().then(Params.modeler(false, "AutoTunedNGram")).then(p).bool(dummy).bool(empty).estimator("AutoTunedNGramModeler");
    }

    @Test
    void autoTunedNGramModelerPredictsAndVectorizes() throws Exception {
        // Clipped into [0, 1], row(0.5, 5) becomes (0.5, 1), so 1 + 2 * 0.5 + 3 * 1 = 5.
        Modeler m = ngram(1, false, false);
        assertEquals(5, score(m, row(0.5, 5)), 1e-12);
        BaseDataStructure out = Params.out(2, 0);
        // transform returns only the clipped row: -2 becomes 0 and 0.25 stays 0.25.
        m.transform(row(-2, 0.25), out);
        assertArrayEquals(new double[] {0, 0.25}, values(out.d));
        // no vectorizer: the row as it is
        assertEquals(17, score(ngram(0, false, false), row(0.5, 5)), 1e-12);
        // the dummy estimator scores zeros, one per string; neither it nor an empty output transforms
        assertEquals(1, score(ngram(1, true, false), row(Params.dense(5, 5), "a", "b")), 1e-12);
        // The loop covers (dummy, not empty) and (not dummy, empty); in both cases the prefilled
        // output must keep its 9s.
        for (boolean dummy : new boolean[] {true, false}) {
            out = row(9, 9);
            ngram(1, dummy, !dummy).transform(row(-2, 0.25), out);
            assertArrayEquals(new double[] {9, 9}, values(out.d));
        }
    }

    @Test
    void forecastDistanceModelerPicksTheNearestDistance() throws Exception {
        // The same two stages are checked with boosting off and on: when it is on, the stage's
        // value lands in predictions_to_boost and d stays 0.
        for (boolean boost : new boolean[] {false, true}) {
            // Two stages, for distances 1 and 3, averaging column 0 and column 1 respectively.
            Modeler m = Params.tagged().bool(boost).string("BaseModeler").intValue(2)
                    .intValue(1).then(averaging(0)).intValue(3).then(averaging(1)).estimator("ForecastDistanceModeler");
            BaseDataStructure[] rows = {row(2, 8), row(2, 8), row(2, 8)};
            // Distance 1 matches the first stage exactly, 3 matches the second, and 4 is nearest
            // to 3, which gives the expected values {2, 8, 8}.
            double[] fds = {1, 3, 4};
            for (int i = 0; i < 3; i++) rows[i].forecast_distance = fds[i];
            // The supplier makes a fresh one-slot output for each row; each output must also carry
            // its row's forecast distance.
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
        // Each name gives its own constant for the first output: positive infinity, NaN and
        // negative infinity, in that order.
        String[] names = {"GLMG_with_inf_Code", "GLMG_with_nan_inf_Code", "GLMG_with_neg_inf_Code"};
        double[] firsts = {Double.POSITIVE_INFINITY, Double.NaN, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < 3; i++) {
            Modeler m = Params.tagged().then(Params.modeler(true, "AVGBL"))
                    .then(Params.tagged().estimatorHeader(true, false, 3, 3).shortValue(0)).estimator(names[i]);
            // Only the first of the three outputs is replaced; 3.5 and 4.5 are the AVGBL values
            // and stay as they are.
            assertArrayEquals(new double[] {firsts[i], 3.5, 4.5}, predict(m, 3, row(1, 2, 3, 4, 5, 6)));
        }
    }

    @Test
    void kmeansModelerGivesTheNearestCenter() throws Exception {
        // The six raw doubles are read as three centres in two dimensions, (0, 0), (10, 0) and (0,
        // 10), as the assertions bear out.
        Modeler m = Params.tagged().bool(false).intValue(3).intValue(2).rawDoubles(0, 0, 10, 0, 0, 10)
                .bool(false).doubleValue(0).estimator("KMeans");
        // (1, 8) is closest to (0, 10), which is index 2; (1, 1) is closest to (0, 0), which is
        // index 0.
        assertEquals(2, score(m, row(1, 8)));
        assertEquals(0, score(m, row(1, 1)));
    }

    @Test
    void sidModelerFallsBackToTheOffsetForUnseenSeries() throws Exception {
        // Link 2 and one known series id, "a"; any other id skips the averaging estimator.
        Modeler m = Params.tagged().bool(false).bool(false).bool(false).shortValue(2).then(averaging())
                .intValue(1).string("a").estimator("SIDModeler");
        BaseDataStructure seen = shifted(1, 4, 6);
        seen.seriesId = "a";
        assertEquals(6, score(m, seen), 1e-12);
        BaseDataStructure unseen = shifted(1, 4, 6);
        unseen.seriesId = "b";
        // The unseen series "b" gets Math.E instead of the estimator's 6.
        assertEquals(Math.E, score(m, unseen), 1e-12);
    }

    @Test
    void xlModelerBoostsTheLoggedPredictionWithinTheClip() throws Exception {
        // boosting with link 2 turns offset clipping on, here at 10
        Modeler m = Params.tagged().bool(false).bool(true).bool(true).shortValue(2)
                .then(modeler(fields(false, false, 10, new int[0], Double.NaN, Double.NaN, false), false, "GLM2", glm2(4, 0, 1)))
                .estimator("XLModeler");
        // Each row pairs a boost with an expected score: exp(ln 2 + 1) = 2e for the row(1) case;
        // ln 1e6 ≈ 13.8 is above the clip of 10, so that case gives exp(10).
        double[] boosts = {2, 1e6, 0};
        double[] expected = {2 * Math.E, Math.exp(10), 1e-3};
        for (int i = 0; i < 3; i++) {
            // Only the first case feeds 1 into GLM2; the other two feed 0, so their score comes
            // from the boost alone.
            BaseDataStructure in = row(i == 0 ? 1 : 0);
            in.predictions_to_boost = boosts[i];
            assertEquals(expected[i], score(m, in), 1e-12);
        }
    }

    private static Modeler xl(boolean linkTransform) throws Exception {
        // Built with no use columns, so the averaging estimator has no features and the boost
        // alone decides the score.
        return Params.tagged().bool(true).bool(true).bool(linkTransform).shortValue(1).then(averaging()).estimator("XLModeler");
    }

    @Test
    void xlModelerWithoutFeaturesSkipsItsEstimator() throws Exception {
        // link 1: logistic(boost ln 3), or with the link transform the boost, its margin the logit in [1e-6, 1 - 1e-6]
        BaseDataStructure in = row(5), out = Params.out(1, 0);
        in.predictions_to_boost = Math.log(3);
        // logistic(ln 3) = 3 / 4.
        assertEquals(0.75, score(xl(false), in), 1e-12);
        Modeler m = xl(true);
        assertEquals(Math.log(3), score(m, in));
        in.predictions_to_boost = 2;
        // A boost of 2 is clamped to 1 - 1e-6, whose logit is ln((1 - 1e-6) / 1e-6) = ln 999999.
        m.predict_margin(in, out);
        assertEquals(Math.log(999999), out.d.get(0), 1e-9);
        in.predictions_to_boost = 0;
        // A boost of 0 is clamped to 1e-6, which gives the negative of the same logit.
        m.predict_margin(in, out);
        assertEquals(-Math.log(999999), out.d.get(0), 1e-9);
    }

    @Test
    void xlfModelerZeroesTheOutputWhenItHasNoFeatures() throws Exception {
        // The trailing flag decides the result: when it is set, the 7 in the output becomes 0
        // rather than the average 2 of row(2, 2).
        for (boolean empty : new boolean[] {false, true}) {
            Modeler m = averaging().bool(empty).estimator("XLFModeler");
            BaseDataStructure out = row(7);
            m.predict(row(2, 2), out);
            assertEquals(empty ? 0 : 2, out.d.get(0));
        }
    }

    @Test
    void transformedInputModelerScoresTheTransformedRow() throws Exception {
        // Clipper transforms the row and the averaging estimator then scores the clipped copy.
        Modeler m = Params.tagged().then(averaging()).string("Clipper").bool(false).intValue(2).then(clipper())
                .estimator("TransformedInputModeler");
        BaseDataStructure in = row(5, 0.5);
        // (5, 0.5) clips to (1, 0.5), whose average is 0.75.
        assertEquals(0.75, score(m, in), 1e-12);
        assertEquals(0, score(m, row(-1, -1)), 1e-12);
        // The caller's row still holds 5, so the transform worked on a separate row.
        assertEquals(5, in.d.get(0));
    }
}
