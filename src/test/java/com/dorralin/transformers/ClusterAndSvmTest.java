/*
 * Checks KMeans distances and kernel scores, and the ASVR and ASVC estimators. The kmeans helper
 * fixes two centers and appends the caller's kernel flag and values. ASVR maps each column to 2
 * cos(pi x) and feeds the result to an identity GLM. ASVC reads its own header before the same
 * chain and returns the logistic of that score.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ClusterAndSvmTest {

    /** KMeans over the centers (0, 0) and (3, 4). */
    private static double[] kmeans(Params rbfAndCutoff, double... in) throws Exception {
        Transformer t = Params.tagged().bool(false).intValue(2).intValue(2).rawDoubles(0, 0, 3, 4)
                .then(rbfAndCutoff).transformer("KMeans");
        BaseDataStructure out = Params.out(2, 0);
        t.transform(row(in), out);
        return values(out.d);
    }

    /** ASVR parameters: 2 cos(pi x) per column, then the identity GLM 1 + 0.5 z0 + 0.25 z1. */
    private static final Params ASVR = Params.tagged().estimatorHeader(false, false, 0, 0).shortValue(0).intValue(2)
            .string("RBFSampler").then(Params.tagged().doubleValue(2).intValue(2).intValue(2)
                    .rawDoubles(PI, 0, 0, PI).doubles(0, 0))
            .string("GLM").then(Params.tagged().estimatorHeader(false, false, 0, 0).shortValue(0).doubleValue(0)
                    .doubleValue(1).doubles(0.5, 0.25));

    @Test
    void kmeansGivesTheDistanceToEachCenter() throws Exception {
        // (3, 0) lies 3 from (0, 0) and sqrt(0 + 16) = 4 from (3, 4).
        assertArrayEquals(new double[] {3, 4}, kmeans(new Params().bool(false).doubleValue(0), 3, 0));
    }

    @Test
    void kmeansRbfKernelAndCutoff() throws Exception {
        // With the kernel, distance 3 gives exp(-0.05 * 9) = exp(-0.45), about 0.64. Distance 4
        // gives exp(-0.8), about 0.45, which is below the 0.5 cutoff and comes out as 0.
        assertArrayEquals(new double[] {exp(-0.45), 0}, kmeans(new Params().bool(true).doubleValue(0.05).doubleValue(0.5), 3, 0), 1e-12);
    }

    @Test
    void asvrScoresTheApproximatedRow() throws Exception {
        BaseEstimator e = ASVR.estimator("com.dorralin.transformers.v1_4_14.ASVR");
        // (0, 1) maps to 2 cos 0 = 2 and 2 cos pi = -2, so the score is 1 + 0.5 * 2 + 0.25 * (-2)
        // = 1.5.
        assertEquals(1.5, e.predict(row(0, 1)), 1e-12);
        // (1, 0.5) maps to -2 and 0, so the score is 1 - 1 + 0 = 0.
        assertEquals(0, e.predict(row(1, 0.5)), 1e-12);
    }

    @Test
    void asvcTakesTheLogisticOfTheScore() throws Exception {
        // ASVC reads its own tag and estimator header before those of ASVR.
        BaseEstimator e = Params.tagged().estimatorHeader(false, false, 0, 0).then(ASVR)
                .estimator("com.dorralin.transformers.v1_4_14.ASVC");
        assertEquals(1 / (1 + exp(-1.5)), e.predict_proba(row(0, 1)), 1e-12);
        // A score of 0 sits at the logistic midpoint, exactly 0.5.
        assertEquals(0.5, e.predict_proba(row(1, 0.5)), 1e-12);
    }
}
