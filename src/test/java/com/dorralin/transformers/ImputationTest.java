/*
 * Checks the numeric imputers NDC, PNI, PNI2, PNIA, PNIA2 and PNIA3. Each test passes one row
 * through an output of the given width and compares the values. Each parameter chain mixes
 * per-column fill values, scale factors, limits and indicator choices. The expected arrays show
 * what each slot receives for NaN, infinite, sentinel and ordinary inputs.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** Numeric imputers: missing values, clipping, small-range scaling and missing indicators. */
class ImputationTest {
    private static final double NAN = Double.NaN;
    private static final double INF = Double.POSITIVE_INFINITY;

    private static double[] run(Transformer t, int width, double... in) throws Exception {
        BaseDataStructure out = Params.out(width, 0);
        t.transform(row(in), out);
        return values(out.d);
    }

    @Test
    void ndcImputesScalesAndFlags() throws Exception {
        Transformer t = Params.tagged().bool(false).bool(false).doubleValue(0).doubleValue(0.01).intValue(2).rawInts(0, 1)
                .intValue(1).intValue(0).doubles(-999).rawInts(1, 0).intValue(1).intValue(1).doubles(100)
                .rawDoubles(5, 7).rawDoubles(1, 0.0625).doubleValue(1000).transformer("NDC");
        // NaN in column 0 becomes its fill 5 with flag 1. 100.5 in column 1 is divided by 0.0625,
        // giving 1608.
        assertArrayEquals(new double[] {5, 1, 1608, 1}, run(t, 4, NAN, 100.5));
        // 16000 matches 1000 / 0.0625, so 2000 is held to the limit 1000 before scaling. Neither
        // flag is set.
        assertArrayEquals(new double[] {5, 0, 16000, 0}, run(t, 4, -999.5, 2000));
    }

    @Test
    void pniImputesMediansAndFlags() throws Exception {
        Transformer t = Params.tagged().intValue(2).rawInts(1, 0).shortValue(1).shortValue(0)
                .rawDoubles(9, 8).rawDoubles(0.0625, 2).transformer("PNI");
        // NaN in column 1 takes the fill 9, and 9 / 0.0625 = 144 with flag 1. Column 0 passes 3
        // through.
        assertArrayEquals(new double[] {144, 1, 3}, run(t, 3, 3, NAN));
        // 0.5 / 0.0625 = 8 with flag 0, and 4 passes through.
        assertArrayEquals(new double[] {8, 0, 4}, run(t, 3, 4, 0.5));
    }

    @Test
    void pni2RoundsScalingAndCapsFloatOverflow() throws Exception {
        Transformer t = Params.tagged().bool(true).bool(true).intValue(2).rawInts(0, 1).shortValue(0).shortValue(1)
                .rawDoubles(1, 2).rawDoubles(0.03, 5).doubleValue(1e40).transformer("PNI2");
        // 0.5 becomes 50 and 0.25 becomes 25 below, which equals dividing by 0.01 rather than
        // 0.03. Infinity in column 1 takes the fill 2 with flag 1.
        assertArrayEquals(new double[] {50, 2, 1}, run(t, 3, 0.5, INF));
        assertArrayEquals(new double[] {25, 1e35, 0}, run(t, 3, 0.25, 1e39));
    }

    @Test
    void pniaScalesThenClips() throws Exception {
        Transformer t = Params.tagged().doubleValue(-9).intValue(2).rawDoubles(0.0625, 0).doubleValue(10).transformer("PNIA");
        // NaN becomes the fill -9 without scaling. Column 1, with factor 0, passes 1 unchanged.
        assertArrayEquals(new double[] {-9, 1}, run(t, 2, NAN, 1));
        // 1 / 0.0625 = 16 is clipped to 10, and -30 is clipped to -10.
        assertArrayEquals(new double[] {10, -10}, run(t, 2, 1, -30));
    }

    @Test
    void pnia2ScalesImputedValuesButArbimp() throws Exception {
        Transformer t = Params.tagged().bool(false).doubleValue(-9).intValue(2).doubleValue(10)
                .rawDoubles(0.0625, 0.0625).rawDoubles(-9, 0.5).transformer("PNIA2");
        // The fill -9 is left unscaled. Infinity in column 1 takes the fill 0.5, scaled to 0.5 /
        // 0.0625 = 8.
        assertArrayEquals(new double[] {-9, 8}, run(t, 2, NAN, INF));
        // 0.25 / 0.0625 = 4, and 1 / 0.0625 = 16 is clipped to 10.
        assertArrayEquals(new double[] {4, 10}, run(t, 2, 0.25, 1));
    }

    @Test
    void pnia3WritesOnlyFlaggedColumns() throws Exception {
        Transformer t = Params.tagged().bool(false).bool(false).doubleValue(-9).intValue(3).rawDoubles(0.0625, 0.0625, 0)
                .rawDoubles(-9, 3, 0).shortValue(0).shortValue(1).shortValue(0).shortValue(1).shortValue(0).shortValue(0)
                .shortValue(0).shortValue(1).shortValue(0).doubleValue(10).transformer("PNIA3");
        // Column 0's fill -9 is left unscaled, and column 1's fill 3 scales to 48. The same 7 in
        // column 2 gives 1 here and 0 below, so slot 2 depends on the rest of the row, not on the
        // 7.
        assertArrayEquals(new double[] {-9, 48, 1}, run(t, 3, NAN, NAN, 7));
        // 160 matches 10 / 0.0625, so 20 is held to 10 before scaling. 0.25 / 0.0625 = 4.
        assertArrayEquals(new double[] {160, 4, 0}, run(t, 3, 20, 0.25, 7));
    }
}
