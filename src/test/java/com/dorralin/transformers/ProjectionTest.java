/*
 * Builds each projection transformer from a tagged parameter chain, runs it on small rows and
 * compares the output with values worked out by hand. Each test feeds one transformer two inputs,
 * so the second case reaches a different path, such as a zero vector or a floored denominator. The
 * shared run helper gives every call a fresh output of the requested width.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** Transformers that project a row: kernels, principal components, similarities and ratios. */
class ProjectionTest {

    private static double[] run(Transformer t, int width, double... in) throws Exception {
        // A new output on each call keeps one assertion's values from carrying into the next.
        BaseDataStructure out = Params.out(width, 0);
        t.transform(row(in), out);
        return values(out.d);
    }

    @Test
    void nystroemMapsRbfKernelThroughNormalization() throws Exception {
        // A gamma of ln 2 turns the usual RBF form exp(-gamma*d²) into 2^(-d²), so the expected
        // values are short binary fractions that compare within 1e-12.
        Transformer t = Params.tagged().intValue(2).intValue(2).rawDoubles(1, 0, 1, 1).intValue(2).intValue(2)
                .rawDoubles(0, 1, 0, 0).doubles(0, 1).shortValue(0).doubleValue(Math.log(2)).transformer("Nystroem");
        assertArrayEquals(new double[] {1.5, 1}, run(t, 2, 1, 0), 1e-12);
        assertArrayEquals(new double[] {0.09375, 0.03125}, run(t, 2, 0, 2), 1e-12);
    }

    @Test
    void rbfSamplerTakesScaledCosines() throws Exception {
        Transformer t = Params.tagged().doubleValue(2).intValue(2).intValue(2).rawDoubles(1, 1, 0, 1)
                .intValue(2).rawDoubles(0, Math.PI).transformer("RBFSampler");
        // At zero input the phases are 0 and pi, giving 2*cos(0) = 2 and 2*cos(pi) = -2; at (pi/2,
        // pi/2) they become pi/2 and 2pi, giving 0 and 2.
        assertArrayEquals(new double[] {2, -2}, run(t, 2, 0, 0), 1e-12);
        assertArrayEquals(new double[] {0, 2}, run(t, 2, Math.PI / 2, Math.PI / 2), 1e-12);
    }

    @Test
    void ppcaProjectsAndNormalizes() throws Exception {
        Transformer t = Params.tagged().bool(true).intValue(2).intValue(2).rawDoubles(1, 0, 1, 1).transformer("PPCA");
        // (3, 1) projects to (3, 4), whose length 5 scales it to (0.6, 0.8); (0, -2) projects to
        // (0, -2) and scales to (0, -1).
        assertArrayEquals(new double[] {0.6, 0.8}, run(t, 2, 3, 1), 1e-12);
        assertArrayEquals(new double[] {0, -1}, run(t, 2, 0, -2), 1e-12);
    }

    @Test
    void pcsTakesCosineOrRawDot() throws Exception {
        Transformer t = Params.tagged().bool(true).intValue(1).intValue(0).intValue(2).ints(0, 1).ints(0, 1).transformer("PCS");
        // (3, 4) against (4, 3) gives 24/25 = 0.96; no delta is passed, so the match must be
        // exact.
        assertArrayEquals(new double[] {0.96}, run(t, 1, 3, 4, 4, 3));
        // A zero first vector must yield 0 rather than a division by zero.
        assertArrayEquals(new double[] {0}, run(t, 1, 0, 0, 1, 2));
    }

    @Test
    void ratio3FloorsTheDenominator() throws Exception {
        Transformer t = Params.tagged().intValue(2).rawInts(0, 1, 1, 0).doubles(0.5, 0.2).transformer("RATIO3");
        // Here 6/3 = 2 and 3/6 = 0.5, and both denominators stay above their floors.
        assertArrayEquals(new double[] {2, 0.5}, run(t, 2, 6, 3), 1e-12);
        // The 0.1 denominator is lifted to the 0.2 floor, so 1/0.2 = 5, while 0.1/1 = 0.1 is
        // unaffected.
        assertArrayEquals(new double[] {5, 0.1}, run(t, 2, 1, 0.1), 1e-12);
    }
}
