/*
 * Writes each estimator's byte stream with Params, wraps it in a BaseModeler stream through
 * modeler, regression or classifier, and scores single rows. The expected numbers are worked out
 * by hand from the written parameters. The static helpers are shared with BaseModelerRulesTest, so
 * the order of every write in them has to match what the readers expect.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each estimator read by name from a BaseModeler stream, as a blueprint vertex holds it, then scored. */
class EstimatorScoresTest {
    /**
     * Package prefix for the second set of classes, prepended to CART and BaseModeler.
     */
    static final String DR62 = "com.dorralin.estimators.dr62ba982fdb81f229640e8b36.";

    /** An estimator's tag and a plain header. */
    static Params est() {
        return Params.tagged().estimatorHeader(false, false, 1, 1);
    }

    /** BaseModeler's fields after its tag, up to its score count of 1. */
    static Params fields(boolean exposure, boolean clip, float threshold, int[] useCols, double left, double right, boolean boost) {
        // Order: exposure flag, clip flag, clip threshold, selected columns, left and right
        // censoring bounds, boost flag, an empty int array, then the count 1.
        return new Params().bool(exposure).bool(clip).floatValue(threshold).ints(useCols)
                .doubleValue(left).doubleValue(right).bool(boost).ints().intValue(1);
    }

    /** A BaseModeler stream: tag, fields, then the named estimator and its own stream. */
    static Params modeler(Params fields, boolean classification, String name, Params estimator) {
        // After the fields come the classification flag, a false flag, the estimator's class name,
        // and then its stream.
        return Params.tagged().then(fields).bool(classification).bool(false).string(name).then(estimator);
    }

    static Modeler regression(String name, Params estimator) throws Exception {
        return Params.modeler(false, name).then(estimator).estimator("BaseModeler");
    }

    static Modeler classifier(String name, Params estimator) throws Exception {
        return Params.modeler(true, name).then(estimator).estimator("BaseModeler");
    }

    static double[] predict(Modeler m, int width, BaseDataStructure in) throws Exception {
        BaseDataStructure out = Params.out(width, 0);
        m.predict(in, out);
        return values(out.d);
    }

    static double score(Modeler m, BaseDataStructure in) throws Exception {
        return predict(m, 1, in)[0];
    }

    static BaseDataStructure shifted(double offset, double... d) {
        BaseDataStructure r = row(d);
        r.offset = offset;
        return r;
    }

    static Params glm2(int loss, double intercept, double... coefficients) {
        // Loss code, a zero, the intercept, the coefficient count, then the coefficients with no
        // length prefix.
        return est().shortValue(loss).doubleValue(0).doubleValue(intercept).intValue(coefficients.length).rawDoubles(coefficients);
    }

    /** A Clipper into [0, 1] on two columns. */
    static Params clipper() {
        return Params.tagged().doubles(0, 0).doubles(1, 1);
    }

    /** A CART splitting feature 0 at threshold: node 1 (left) and node 2 (right) are leaves. */
    static Params tree(Params header, double threshold, double[] left, double[] right) {
        // Three nodes: the root tests feature 0 at the threshold, its children are 1 and 2, and -1
        // marks a leaf; the per-node value vectors follow, with zeros for the root.
        return header.intValue(1).intValue(3).rawInts(0, 0, 0).rawDoubles(threshold, 0, 0).rawInts(1, -1, -1)
                .rawInts(2, -1, -1).rawInts(0, 0, 0).intValue(3).intValue(1).intValue(left.length)
                .rawDoubles(new double[left.length]).rawDoubles(left).rawDoubles(right);
    }

    static Params stump(double threshold, double left, double right) {
        return tree(est(), threshold, new double[] {left}, new double[] {right});
    }

    static double logistic(double x) {
        return 1 / (1 + Math.exp(-x));
    }

    static double sum(double[] v) {
        double s = 0;
        for (double x : v) s += x;
        return s;
    }

    @Test
    void avg2AddsOffsetToTheMeanThenLinks() throws Exception {
        Modeler m = regression("AVG2", est().shortValue(2));
        // The mean 2 goes through the logistic; (2 + 4) / 2 - 3 = 0 gives 0.5.
        assertEquals(logistic(2), score(m, row(1, 3)), 1e-12);
        assertEquals(0.5, score(m, shifted(-3, 2, 4)), 1e-12);
    }

    @Test
    void avgblAveragesEachClassRoundRobin() throws Exception {
        Modeler m = classifier("AVGBL", Params.tagged().estimatorHeader(true, false, 3, 3).shortValue(0));
        // With 3 classes, column j feeds class j % 3: (1 + 4) / 2 = 2.5, and so on.
        assertArrayEquals(new double[] {2.5, 3.5, 4.5}, predict(m, 3, row(1, 2, 3, 4, 5, 6)), 1e-12);
        assertArrayEquals(new double[] {0.2, 0.3, 0.5}, predict(m, 3, row(0.2, 0.3, 0.5)), 1e-12);
    }

    /** loss, embedding 2, a Clipper into [0, 1], then GLM2 1 + 2 x0 + 3 x1. */
    static Params svm(int loss) {
        // An embedding of 2 columns, clipped into [0, 1] and then scored by GLM2.
        return est().shortValue(loss).intValue(2).string("Clipper").then(clipper()).string("GLM2").then(glm2(0, 1, 2, 3));
    }

    @Test
    void asvrScoresTheApproximatedRow() throws Exception {
        Modeler m = regression("ASVR", svm(0));
        // (0.5, 5) clips to (0.5, 1): 1 + 1 + 3 = 5; (-2, 0.25) clips to (0, 0.25): 1 + 0.75.
        assertEquals(5, score(m, row(0.5, 5)), 1e-12);
        assertEquals(1.75, score(m, row(-2, 0.25)), 1e-12);
    }

    @Test
    void asvcTakesTheLogisticOfTheLinearScore() throws Exception {
        // ASVC's own tag and header, then ASVR's
        Modeler m = classifier("ASVC", est().then(svm(0)));
        assertEquals(logistic(5), score(m, row(0.5, 5)), 1e-12);
        assertEquals(logistic(1.75), score(m, row(-2, 0.25)), 1e-12);
    }

    @Test
    void cartGivesTheNormalisedSecondClassOfItsLeaf() throws Exception {
        Params cart = tree(est(), 0.5, new double[] {3, 1}, new double[] {1, 4});
        for (String prefix : new String[] {"", DR62}) {
            Modeler m = Params.modeler(true, prefix + "CART").then(cart).estimator(prefix + "BaseModeler");
            assertEquals(0.25, score(m, row(0.5)), 1e-12);
            assertEquals(0.8, score(m, row(0.9)), 1e-12);
        }
    }

    @Test
    void gbmSumsRatedTreesOverBaseAndOffset() throws Exception {
        // Base 0.5 and tree rates 0.5 and 0.25: row 0 gives 0.5 - 0.5 + 0 = 0, row 2 gives 0.5 + 1
        // + 1.25 = 2.75, and an offset of 1 adds to 0.
        Modeler m = classifier("GBM", est().intValue(2).intValue(1).rawDoubles(0.5).shortValue(0).shortValue(8).shortValue(0)
                .rawDoubles(0).rawDoubles(0.5, 0.25).then(stump(0.5, -1, 2)).then(stump(1.5, 0, 5)));
        assertEquals(0.5, score(m, row(0)), 1e-12);
        assertEquals(logistic(2.75), score(m, row(2)), 1e-12);
        assertEquals(logistic(1), score(m, shifted(1, 0)), 1e-12);
    }

    @Test
    void glmPoissonCapsTheLogPredictionAt25() throws Exception {
        // 0.5 + 1 - 0.5 = 1 gives e; 0.5 + 30 is capped at 25 before exp.
        Modeler m = regression("GLM", est().shortValue(3).doubleValue(0).doubleValue(0.5).intValue(2).rawDoubles(1, -1));
        assertEquals(Math.E, score(m, row(1, 0.5)), 1e-12);
        assertEquals(Math.exp(25), score(m, row(30, 0)), 1e-3);
    }

    @Test
    void glm2LogLinkAddsOffset() throws Exception {
        // 1 + 2*1 = 3, then exp; 1 - 1 + 0.5 offset = 0.5.
        Modeler m = regression("GLM2", glm2(4, 1, 0, 2));
        assertEquals(Math.exp(3), score(m, row(5, 1)), 1e-12);
        assertEquals(Math.exp(0.5), score(m, shifted(0.5, 0, -0.5)), 1e-12);
    }

    @Test
    void knnAveragesTheNearestTargets() throws Exception {
        // two neighbours; rows 0, 1, 5 with targets 10, 20, 50 in one leaf bounded by [0, 5]
        Modeler m = regression("KNN", est().intValue(2).intValue(40).intValue(3).intValue(1).rawDoubles(0, 1, 5)
                .ints(0, 1, 2).intValue(2).intValue(1).intValue(1).rawDoubles(0, 5)
                .intValue(1).intValue(0).intValue(3).bool(true).doubleValue(0).bool(false).doubles(10, 20, 50));
        // 0.4 has neighbours 0 and 1, giving (10 + 20) / 2; 4 has 5 and 1, giving (50 + 20) / 2.
        assertEquals(15, score(m, row(0.4)), 1e-12);
        assertEquals(35, score(m, row(4)), 1e-12);
    }

    @Test
    void plsProbabilityIsTheClampedCentredScore() throws Exception {
        // Centred at (1, 2) with weights 0.25, -0.5 plus 0.5: (2, 2) gives 0.75, (5, 0) gives 2.5
        // clamped to 1, and (1, 4) gives -0.5 clamped to 0.
        Modeler m = classifier("PLS", est().doubles(1, 2).doubleValue(0.5).doubles(0.25, -0.5));
        assertEquals(0.75, score(m, row(2, 2)), 1e-12);
        assertEquals(1, score(m, row(5, 0)), 1e-12);
        assertEquals(0, score(m, row(1, 4)), 1e-12);
    }

    @Test
    void rfAveragesItsTrees() throws Exception {
        // Row 0 goes left in both trees: (1 + 2) / 2; row 1 goes right then left: (3 + 2) / 2.
        Modeler m = regression("RF", est().bool(false).intValue(2).then(stump(0.5, 1, 3)).then(stump(1.5, 2, 6)));
        assertEquals(1.5, score(m, row(0)), 1e-12);
        assertEquals(2.5, score(m, row(1)), 1e-12);
    }

    @Test
    void sgdMulticlassNormalisesItsLogistics() throws Exception {
        // Intercepts 0, 1, -1 with coefficients 1, 0, 0.
        Modeler m = classifier("SGD", Params.tagged().estimatorHeader(true, false, 3, 3).shortValue(1)
                .doubles(0, 1, -1).intValue(3).intValue(1).rawDoubles(1, 0, 0));
        double b = logistic(1);
        double[] p = predict(m, 3, row(0));
        // logistic(1) + logistic(-1) = 1, so at x = 0 the logistics add up to 1.5.
        assertArrayEquals(new double[] {0.5 / 1.5, b / 1.5, (1 - b) / 1.5}, p, 1e-12);
        double s = logistic(2) + 1;
        assertArrayEquals(new double[] {logistic(2) / s, b / s, (1 - b) / s}, predict(m, 3, row(2)), 1e-12);
        assertEquals(1, sum(p), 1e-12);
    }

    @Test
    void svrSumsRbfKernelsAndIntercept() throws Exception {
        Modeler m = regression("SVR", est().bool(false).doubles(2).doubles(1).intValue(2).doubleValue(0.5)
                .intValue(2).doubles(0, 0));
        // An RBF kernel with gamma 0.5, a coefficient of 2 and an intercept of 1: at the support
        // vector, 2*e^0 + 1; at distance² 2, 2*e^-1 + 1.
        assertEquals(3, score(m, row(0, 0)), 1e-12);
        assertEquals(2 * Math.exp(-1) + 1, score(m, row(1, 1)), 1e-12);
    }

    @Test
    void twsl2AddsProbabilityTimesNonNegativeSeverity() throws Exception {
        // 1 + logistic(x0) max(x1, 0), with logistic(ln 3) = 0.75
        Modeler m = regression("TWSL2", est().doubleValue(1).string("GLM2").then(glm2(1, 0, 1, 0))
                .string("GLM2").then(glm2(0, 0, 0, 1)));
        // 1 + 0.75*4 = 4; the severity -2 counts as 0.
        assertEquals(4, score(m, row(Math.log(3), 4)), 1e-12);
        assertEquals(1, score(m, row(Math.log(3), -2)), 1e-12);
    }

    @Test
    void vwSumsNumericCategoricalAndConstantWeightsWithinLabels() throws Exception {
        // 8 bits: the constant's hash is 11650396 & 255 = 92, column 1's category 7 ("1_7") 3886652348 & 255 = 188
        Modeler m = regression("VW", est().intValue(8).floatValue(-10).floatValue(10).intValue(3)
                .intValue(0).floatValue(0.5f).intValue(188).floatValue(2).intValue(92).floatValue(1)
                .intValue(2).intValue(0).intValue(1).string("a").string("b").string("identity"));
        // 0.5*2 + 2 for category 7 + 1 for the constant = 4; 0.5*100 + 1 is clipped to 10 and -49
        // to -10.
        assertEquals(4, score(m, row(2, 7.9)), 1e-12);
        assertEquals(10, score(m, row(100, 0)), 1e-12);
        assertEquals(-10, score(m, row(-100, 0)), 1e-12);
    }

    @Test
    void xgbSoftmaxesRoutedTreeScores() throws Exception {
        // one tree on class 1: x < 0.5 gives -1, else 1; NaN and the missing value 2 go left
        Params tree = Params.tagged().intValue(3).rawInts(0, 0, 0).floatValue(0.5f).floatValue(0).floatValue(0)
                .floatValue(0).floatValue(-1).floatValue(1).rawInts(1, -1, -1).rawInts(2, -1, -1).rawInts(1, -1, -1);
        Modeler m = classifier("XGB", Params.tagged().estimatorHeader(true, false, 3, 3).intValue(1).floats(0, 0, 0)
                .floatValue(2).shortValue(6).then(tree).ints(1));
        // At x = 0 only class 1 scores -1, so the softmax is over 0, -1, 0.
        double[] p = predict(m, 3, row(0));
        double s = 2 + Math.exp(-1);
        assertArrayEquals(new double[] {1 / s, Math.exp(-1) / s, 1 / s}, p, 1e-6);
        // NaN and the missing value 2 take the left branch, like 0.
        for (double x : new double[] {Double.NaN, 2}) assertArrayEquals(p, predict(m, 3, row(x)), 1e-6);
        s = 2 + Math.E;
        // At x = 1 class 1 scores 1, giving e over 2 + e.
        assertArrayEquals(new double[] {1 / s, Math.E / s, 1 / s}, predict(m, 3, row(1)), 1e-6);
        assertEquals(1, sum(p), 1e-6);
    }
}
