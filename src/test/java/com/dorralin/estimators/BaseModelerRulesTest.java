/*
 * Builds BaseModeler streams with the helpers of EstimatorScoresTest and checks the rules applied
 * around each estimator's raw score. These include reinserting unfitted classes, splitting evenly
 * when fitting was skipped, censoring bounds, column selection, exposure and offset clipping,
 * routing to predictions_to_boost, margins, and keeping row identifiers in stream prediction.
 * Loops over "" and DR62 run the same stream through the classes of both packages, which must
 * agree.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dorralin.Params.row;
import static com.dorralin.Params.sparse;
import static com.dorralin.Params.values;
import static com.dorralin.estimators.EstimatorScoresTest.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The rules BaseModeler and BaseEstimator apply around every estimator's score. */
class BaseModelerRulesTest {
    private static final double NaN = Double.NaN;

    /**
     * The stream overload; the supplier gives each row a fresh output of the given width.
     */
    private static List<BaseDataStructure> predictAll(Modeler m, int width, BaseDataStructure... rows) throws Exception {
        return m.predict(Enumerable.from(List.of(rows)), () -> Params.out(width, 0)).toList();
    }

    @Test
    void missingClassesAreReinsertedAsZeros() throws Exception {
        // two fitted classes of three; class 1 is missing
        Params cart = tree(Params.tagged().estimatorHeader(true, false, 3, 2, 1), 0.5, new double[] {3, 1}, new double[] {1, 4});
        for (String prefix : new String[] {"", DR62}) {
            Modeler m = Params.modeler(true, prefix + "CART").then(cart).estimator(prefix + "BaseModeler");
            // 0.2 goes left and normalises to 0.75 and 0.25, which land on classes 0 and 2 with 0
            // for class 1.
            assertArrayEquals(new double[] {0.75, 0, 0.25}, predict(m, 3, row(0.2)), 1e-12);
            assertArrayEquals(new double[] {0.2, 0, 0.8}, predict(m, 3, row(0.9)), 1e-12);
        }
    }

    @Test
    void skippedFitScoresFittedClassesEvenly() throws Exception {
        for (String name : new String[] {"GBM", "RF", "SGD", "XGB"}) {
            // The header's second flag is true; each of the four estimators gives 0.5 to the two
            // fitted classes and 0 to the third, whether scored singly or as a stream.
            Modeler m = classifier(name, Params.tagged().estimatorHeader(true, true, 3, 2, 1));
            assertArrayEquals(new double[] {0.5, 0, 0.5}, predict(m, 3, row(1)), name);
            for (BaseDataStructure out : predictAll(m, 3, row(1))) {
                assertArrayEquals(new double[] {0.5, 0, 0.5}, values(out.d), name);
            }
        }
    }

    @Test
    void censoringCapsTheUpperBoundFirst() throws Exception {
        // Left bound 0, right bound 3 around the AVG2 mean.
        Modeler m = modeler(fields(false, false, 0, new int[0], 0, 3, false), false, "AVG2", est().shortValue(0))
                .estimator("BaseModeler");
        // The mean 5 is capped at 3, -3 is raised to 0, and 1.5 stays as it is.
        assertEquals(3, score(m, row(4, 6)));
        assertEquals(0, score(m, row(-2, -4)));
        assertEquals(1.5, score(m, row(1, 2)));
        // With the left bound 5 above the right bound 3, 1.5 becomes min(1.5, 3) = 1.5 and then
        // max(1.5, 5) = 5, so the lower bound wins.
        Modeler crossed = modeler(fields(false, false, 0, new int[0], 5, 3, false), false, "AVG2", est().shortValue(0))
                .estimator("BaseModeler");
        assertEquals(5, score(crossed, row(1, 2)));
    }

    @Test
    void useColsSelectsAndReordersColumns() throws Exception {
        // Columns 2 then 0 give (3, 1); 3*1 + 1*10 = 13, and the input row keeps all 3 columns.
        Modeler m = modeler(fields(false, false, 0, new int[] {2, 0}, NaN, NaN, false), false, "GLM2", glm2(0, 0, 1, 10))
                .estimator("BaseModeler");
        BaseDataStructure in = row(1, 2, 3);
        assertEquals(13, score(m, in), 1e-12);
        assertEquals(3, in.d.size());
    }

    @Test
    void selectedColumnsStaySparse() throws Exception {
        // sparse linear SVR: one support vector {1: 2}, coefficient 1, intercept 0.5
        Modeler m = modeler(fields(false, false, 0, new int[] {2, 1}, NaN, NaN, false), false, "SVR",
                est().bool(true).doubles(1).doubles(0.5).intValue(0).doubleValue(0).doubles(2).ints(1).ints(0, 1))
                .estimator("BaseModeler");
        // Columns 2, 1 of (0, 3, 5) give (5, 3); the support vector's 2 at index 1 times 3 is 6,
        // plus 0.5. A dense row throws instead.
        assertEquals(6.5, score(m, row(sparse(0, 3, 5))), 1e-12);
        assertThrows(ClassCastException.class, () -> score(m, row(0, 3, 5)));
    }

    @Test
    void exposureJoinsTheOffsetBeforeItIsClipped() throws Exception {
        // Exposure and clipping are on, with a threshold of 5.
        Modeler m = modeler(fields(true, true, 5, new int[0], NaN, NaN, false), false, "AVG2", est().shortValue(0))
                .estimator("BaseModeler");
        BaseDataStructure in = shifted(0, 2, 2);
        in.exposure = Math.E;
        // The offset 0 + ln e = 1 is added to the mean 2.
        assertEquals(3, score(m, in), 1e-12);
        in = shifted(4, 2, 2);
        in.exposure = Math.exp(3);
        // 4 + 3 = 7 is clipped to 5 and added to the mean 2, while the row's own offset stays 4.
        assertEquals(7, score(m, in), 1e-12);
        assertEquals(4, in.offset);
        in = shifted(-9, 0, 0);
        in.exposure = 1;
        // -9 + ln 1 is clipped to -5 and added to the mean 0.
        assertEquals(-5, score(m, in), 1e-12);
    }

    @Test
    void boostedPredictionsGoToPredictionsToBoost() throws Exception {
        // Boost is on with a right bound of 3: means 2 and 5 become 2 and 3 in
        // predictions_to_boost, and d keeps its 7.
        Modeler m = modeler(fields(false, false, 0, new int[0], NaN, 3, true), false, "AVG2", est().shortValue(0))
                .estimator("BaseModeler");
        double[] expected = {2, 3};
        BaseDataStructure[] rows = {row(1, 3), row(4, 6)};
        for (int i = 0; i < 2; i++) {
            BaseDataStructure out = row(7);
            m.predict(rows[i], out);
            assertEquals(expected[i], out.predictions_to_boost);
            assertEquals(7, out.d.get(0));
        }
        List<BaseDataStructure> outs = predictAll(m, 1, rows);
        assertEquals(2, outs.get(0).predictions_to_boost);
        assertEquals(3, outs.get(1).predictions_to_boost);
    }

    @Test
    void marginsSkipOffsetAndLink() throws Exception {
        // AVG2 with loss 2 applies the logistic, as avg2AddsOffsetToTheMeanThenLinks shows.
        Modeler m = regression("AVG2", est().shortValue(2));
        BaseDataStructure out = Params.out(1, 0);
        m.predict_margin(shifted(1, 1, 3), out);
        // The margin is the bare mean 2, with no offset and no logistic.
        assertEquals(2, out.d.get(0));
        Modeler boosted = modeler(fields(false, false, 0, new int[0], NaN, NaN, true), false, "AVG2", est().shortValue(2))
                .estimator("BaseModeler");
        out = row(7);
        boosted.predict_margin(shifted(1, 1, 3), out);
        // A boosted margin writes 0 into d and the mean 2 into predictions_to_boost.
        assertEquals(0, out.d.get(0));
        assertEquals(2, out.predictions_to_boost);
        // multiclass margins are logits of the class probabilities, clipped into [1e-6, 1 - 1e-6]
        Modeler multi = Params.tagged().then(fields(false, false, 0, new int[0], NaN, NaN, false)).bool(true).bool(true).string("CART")
                .then(tree(Params.tagged().estimatorHeader(true, false, 2, 2), 0.5, new double[] {3, 1}, new double[] {0, 1}))
                .estimator("BaseModeler");
        out = Params.out(2, 0);
        multi.predict_margin(row(0), out);
        // The left leaf 3, 1 gives 0.75 and 0.25, whose logits are ln 3 and -ln 3.
        assertArrayEquals(new double[] {Math.log(3), -Math.log(3)}, values(out.d), 1e-12);
        multi.predict_margin(row(1), out);
        double low = Math.log(1e-6 / (1 - 1e-6));
        // The right leaf 0, 1 gives probabilities 0 and 1, clipped to 1e-6 and 1 - 1e-6.
        assertArrayEquals(new double[] {low, -low}, values(out.d), 1e-6);
    }

    @Test
    void streamPredictionsKeepRowIdentifiersAndTheSeriesCap() throws Exception {
        for (String prefix : new String[] {"", DR62}) {
            Modeler m = Params.modeler(false, "AVG2").then(est().shortValue(0)).estimator(prefix + "BaseModeler");
            BaseDataStructure first = row(1, 3);
            first.timestamp = 10L;
            first.seriesId = "s";
            first.forecast_distance = 2;
            // The second row's mean, 1e200, must come back as the cap the last assertion names.
            List<BaseDataStructure> outs = predictAll(m, 1, first, row(1e200, 1e200));
            assertEquals(2, outs.get(0).d.get(0));
            assertEquals(10L, outs.get(0).timestamp);
            assertEquals("s", outs.get(0).seriesId);
            assertEquals(2, outs.get(0).forecast_distance);
            assertEquals(Math.sqrt(1.7976931348623156E305), outs.get(1).d.get(0));
        }
    }
}
