package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.dense;
import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class HelperTransformersTest {

    private static double[] run(Transformer t, BaseDataStructure in, BaseDataStructure out) throws Exception {
        t.transform(in, out);
        return values(out.d);
    }

    private static BaseDataStructure scaled(double scale, double... d) {
        BaseDataStructure in = row(d);
        in.scale = scale;
        return in;
    }

    @Test
    void scaleStandardizerDividesTargetDerivedColumnsBySeriesScale() throws Exception {
        // cross-series [2], other [3], target-derived [0, 1]; then series scaling, RST, cross-series scaling
        Transformer t = Params.tagged().bool(true).ints(2).ints(3).ints(0, 1).longValue(1)
                .longValue(1).doubles(1).doubles(2).longValue(1).transformer("SCALESTANDRDT5");
        BaseDataStructure out = Params.out(4, 0);
        assertArrayEquals(new double[] {2, 4, 30, 3}, run(t, scaled(5, 10, 20, 30, 7), out));
        assertArrayEquals(new double[] {-10, 0, 1, 0}, run(t, scaled(0.5, -5, 0, 1, 1), out));
        // Only target-derived columns: the whole row is scaled.
        t = Params.tagged().bool(false).ints().ints().ints(0, 1).longValue(1).transformer("SCALESTANDRDT5");
        assertArrayEquals(new double[] {3, -1}, run(t, scaled(2, 6, -2), Params.out(2, 0)));
    }

    @Test
    void textVectorizersFillTheirOwnBlocks() throws Exception {
        Params first = Params.tagged().intValue(0).intValue(0).bool(true).bool(false).bool(true).intValue(1)
                .intValue(3).string("red").intValue(0).string("blue").intValue(1).string("red blue").intValue(2)
                .doubles();
        Params second = Params.tagged().intValue(1).intValue(3).bool(false).bool(true).bool(false).intValue(2)
                .intValue(2).string("ok").intValue(0).string("fine").intValue(1).doubles(1, 2);
        Transformer t = Params.tagged().intValue(2).then(first).then(second).transformer("PTM2");
        BaseDataStructure out = Params.out(5, 0);
        // binary, lowercased, L1: red, blue, "red blue" once each; counts without lowercasing:
        // ok twice (OK is another word), fine once, damped to 1 + ln 2 and 1, idf 1 and 2, L2.
        double ok = 1 + Math.log(2), norm = Math.sqrt(ok * ok + 4);
        assertArrayEquals(new double[] {1 / 3., 1 / 3., 1 / 3., ok / norm, 2 / norm},
                run(t, row(dense(), "Red red blue", "ok OK fine ok"), out), 1e-12);
        // Earlier values are cleared, and a block without words stays zero.
        assertArrayEquals(new double[] {0, 1, 0, 0, 0}, run(t, row(dense(), "BLUE", null), out), 0);
    }

    @Test
    void uniformScoresInterpolateQuantiles() throws Exception {
        // col_idx, degree, mi_src_idx, ttype (unif, normal, log1p); UNIF3: columns, references, quantiles
        Transformer t = Params.tagged().bool(false).shortValue(1).bool(true).ints(0, 1, 2).doubles(1, 2, 1)
                .ints(2).shorts(1, 2, 3).longValue(1).ints(0, 1).doubles(0, .25, .75, 1)
                .doubles(0, 10, 20, 30).doubles(0, 4, 4, 8).transformer("BTRANSF4");
        BaseDataStructure out = Params.out(5, 0);
        // 5 lies halfway to 10: 0.125; 4 repeats two quantiles: (0.25 + 0.75) / 2, whose ppf is 0.
        assertArrayEquals(new double[] {0.125, 0, 0, 1, Math.E - 1}, run(t, row(5, 4, Math.E - 1), out), 1e-12);
        // Below the first quantile: 0; 6 lies halfway between 4 and 8: 0.875, ppf 1.15034938.
        double z = 1.1503493803760079;
        assertArrayEquals(new double[] {0, z, z * z, 0, -3}, run(t, row(-1, 6, -3), out), 1e-12);
    }

    @Test
    void asinhKeepsLargeNegativeInputs() throws Exception {
        // BTRANSF4 type 4 in single and double precision, then BTRANSF6 type 8: -asinh(1e8).
        double expected = -Math.log(2e8);
        for (boolean single : new boolean[] {true, false}) {
            Transformer t = Params.tagged().bool(single).shortValue(1).bool(false).ints(0).doubles(1).ints().shorts(4)
                    .transformer("BTRANSF4");
            assertArrayEquals(new double[] {expected}, run(t, row(-1e8), Params.out(1, 0)), 1e-5);
        }
        Transformer t = Params.tagged().bool(false).bool(false).bool(false).bool(false).bool(false).bool(false)
                .ints(0).ints().shorts(8).doubles(0).transformer("BTRANSF6");
        assertArrayEquals(new double[] {expected}, run(t, row(-1e8), Params.out(1, 0)), 1e-12);
    }

    @Test
    void squareClipperBoundsSquares() throws Exception {
        // Only the square transform, types 6 and 6; SquareClipper bounds [0, 10] and [1, 5].
        Transformer t = Params.tagged().bool(false).bool(false).bool(false).bool(false).bool(true).bool(false)
                .ints(0, 1).ints().shorts(6, 6).doubles(0, 0).longValue(1).doubles(0, 1).doubles(10, 5)
                .transformer("BTRANSF6");
        BaseDataStructure out = Params.out(2, 0);
        assertArrayEquals(new double[] {9, 1}, run(t, row(-3, 0.5), out));
        assertArrayEquals(new double[] {10, 4}, run(t, row(4, 2), out));
    }
}
