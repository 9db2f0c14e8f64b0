/*
 * Checks a rule-fit classifier assembled from a one-stump CART inside a GBM stage and a linear
 * stage over one passthrough column plus the two leaf columns. The scores are logistic values of
 * the linear model, worked out by hand from the stump's split and the coefficients. A second test
 * sets the skip flags in the estimator header and expects 0.5.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.predict;
import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class XrulefitcTest {

    /**
     * The expected probabilities are built with the same logistic used in the assertions.
     */
    private static double logistic(double z) {
        return 1 / (1 + Math.exp(-z));
    }

    private static Modeler xrulefitc(boolean multiclassFitSkipped) throws Exception {
        // One stump on column 0 (split at 0.5); column 1 passes through. X_ = [x1, left, right].
        Params cart = Params.tagged().estimatorHeader(false, false, 1, 1).intValue(1).intValue(3)
                .rawInts(0, -2, -2).rawDoubles(0.5, 0, 0).rawInts(1, -1, -1).rawInts(2, -1, -1).rawInts(4, 2, 2)
                .intValue(3).intValue(1).intValue(1).rawDoubles(0, -1, 1);
        Params gbm = Params.tagged().estimatorHeader(false, false, 1, 1).intValue(1).intValue(1).rawDoubles(0)
                .shortValue(0).shortValue(0).shortValue(0).rawDoubles(0).rawDoubles(1).then(cart);
        // Coefficients 2, 1 and -1 apply to [x1, left, right], and 0.5 is the intercept.
        Params linear = Params.tagged().estimatorHeader(false, false, 2, 2).doubles(2, 1, -1).doubleValue(0.5);
        // The parameter skips both flags in the modeler header, which is the only difference
        // between the two test models.
        return Params.modeler(true, "XRULEFITC").longValue(1).estimatorHeader(multiclassFitSkipped, multiclassFitSkipped, 3, 3)
                .string("csr").intValue(1).string("log").string("l1").ints(0, 1).doubleValue(1).bool(false).bool(false)
                .then(gbm).bool(false).bool(true).bool(true).bool(false).string("gbm").string("dense").doubleValue(0.1)
                .string("log").bool(false).intValue(1).doubleValue(0).intValue(1).intValue(1).doubleValue(0)
                .intValue(1).intValue(2).intValue(1).intValue(0).intValue(2).bool(false).bool(true)
                .ints(1).bool(true).intValue(0).bool(false).then(linear)
                .floats(1, 1).floats(1, 1).ints(1, 2).floats(1, 1).floats(1, 1).intValue(2).string("a").string("b")
                .doubleValue(1).intValue(0).bool(false).bool(false).estimator("BaseModeler");
    }

    @Test
    void scoresPassthroughThenRuleColumnsWithTheLinearModel() throws Exception {
        Modeler m = xrulefitc(false);
        // 0.2 < 0.5 goes to the left leaf: 0.5 + 2 * 0.25 + 1 = 2.
        assertEquals(logistic(0.5 + 0.5 + 1), predict(m, row(0.2, 0.25)), 1e-12);
        // 3 > 0.5 goes to the right leaf: 0.5 + 2 * -1 - 1 = -2.5.
        assertEquals(logistic(0.5 - 2 - 1), predict(m, row(3, -1)), 1e-12);
    }

    @Test
    void skippedFitGivesOneHalf() throws Exception {
        // With both flags set, the row has no effect on the result.
        assertEquals(0.5, predict(xrulefitc(true), row(0.2, 0.25)));
    }
}
