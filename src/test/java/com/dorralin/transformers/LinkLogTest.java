/*
 * Checks the link, log and calibration transformers on short numeric rows. The link helper fixes
 * eps 0.01 and multipliers 1 and 2 and varies only the two codes, so each assertion shows how one
 * code pair maps a value. CALIB is run with its first flag both false and true. The clip
 * transformer nests a ridit part and a bounds part.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static java.lang.Math.log;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class LinkLogTest {

    private static double[] run(Transformer t, int width, double... in) throws Exception {
        BaseDataStructure out = Params.out(width, 0);
        t.transform(row(in), out);
        return values(out.d);
    }

    /** LINK with eps 0.01 and multipliers {1, 2}. */
    private static double[] link(int link, int scale, double... in) throws Exception {
        return run(Params.tagged().shortValue(link).shortValue(scale).doubleValue(0.01).doubles(1, 2)
                .transformer("LINK"), 2, in);
    }

    @Test
    void linkTakesTheClampedLogitTimesMult() throws Exception {
        // 0.75 gives log(0.75 / 0.25) = log 3. 1 is held to 0.99, giving log 99, then doubled by
        // the multiplier.
        assertArrayEquals(new double[] {log(3), 2 * log(99)}, link(1, 1, 0.75, 1), 1e-9);
        // 0 is raised to 0.01, giving log(0.01 / 0.99) = -log 99. 0.5 gives 0.
        assertArrayEquals(new double[] {-log(99), 0}, link(1, 1, 0, 0.5), 1e-9);
    }

    @Test
    void linkCodesAndCalibSinglePrecision() throws Exception {
        // Codes 0 and 0 return the input unchanged, and multiplier 2 is not applied.
        assertArrayEquals(new double[] {4, -1}, link(0, 0, 4, -1));
        // Scale code 1 applies the multipliers, so -1 becomes -2.
        assertArrayEquals(new double[] {4, -2}, link(0, 1, 4, -1));
        // Code 2 matches the natural log: log e = 1. 0 is raised to 0.01, and 2 * log 0.01
        // follows.
        assertArrayEquals(new double[] {1, 2 * log(0.01)}, link(2, 1, Math.E, 0), 1e-9);
        // Code 3 matches log(1 + x): 1 gives log 2. -5 is raised to 0.01, giving log 1.01.
        assertArrayEquals(new double[] {log(2), 2 * log(1.01)}, link(3, 1, 1, -5), 1e-9);
        Transformer calib = Params.tagged().bool(true).shortValue(3).shortValue(2).transformer("CALIB");
        // Code 3 yields the reciprocals 0.25 and 2, then their squares 0.0625 and 4.
        assertArrayEquals(new double[] {0.25, 2, 0.0625, 4}, run(calib, 4, 4, 0.5));
    }

    @Test
    void logtTakesTheSignedLog1pAndRounds() throws Exception {
        Transformer base10 = Params.tagged().bool(false).intValue(10).bool(false).transformer("LOGT");
        // The signed log1p in base 10: -99 gives -log10(100) = -2, and 9 gives log10(10) = 1.
        assertArrayEquals(new double[] {-2, 1}, run(base10, 2, -99, 9), 1e-12);
        Transformer rounded = Params.tagged().bool(true).intValue(0).bool(true).transformer("LOGT");
        // The natural log is then rounded: ln 2 ≈ 0.69 gives 1, -ln 1.4 ≈ -0.34 gives 0, and ln 3
        // ≈ 1.10 gives 1.
        assertArrayEquals(new double[] {1, 0, 1}, run(rounded, 3, 1, -0.4, 2));
    }

    @Test
    void calibAppliesTheLogitThenItsPowers() throws Exception {
        Transformer t = Params.tagged().bool(false).shortValue(1).shortValue(3).transformer("CALIB");
        double l = log(3);
        // The logit of 0.75 is ln 3 and of 0.5 is 0. Powers 1 to 3 are written in order, each
        // covering both columns.
        assertArrayEquals(new double[] {l, 0, l * l, 0, l * l * l, 0}, run(t, 6, 0.75, 0.5), 1e-9);
        // 0.25 has logit -ln 3, so the odd powers stay negative and the square is positive.
        assertArrayEquals(new double[] {-l, 0, l * l, 0, -l * l * l, 0}, run(t, 6, 0.25, 0.5), 1e-9);
    }

    @Test
    void btransfClipNoPolyMixesRiditClipLogAndRaw() throws Exception {
        // Ridit of column 0, clip of column 1, log of column 1, raw column 0, then column 1 copied.
        Params ridit = Params.tagged().bool(false).bool(false).intValue(2).doubles(0.5, 1).doubles(0.5, 1)
                .intValue(2).doubles(0, 2, 1).doubles(0, 2, 1).intValue(2).bool(false).bool(false).doubles();
        Transformer t = Params.tagged().bool(false).bool(true).bool(true).ints(0, 1, 1, 0).ints(1)
                .shorts(1, 2, 3, 0).doubleValue(1e-3).then(ridit).then(Params.tagged().doubles(0, 0).doubles(1, 1))
                .transformer("BTRANSF_CLIP_NO_POLY");
        // Ridit maps 1.5 to 0.5. 3 is clipped to 1 by the bounds [0, 1] and gives log 3. Raw
        // column 0 follows, and column 1 is copied last.
        assertArrayEquals(new double[] {0.5, 1, log(3), 1.5, 3}, run(t, 5, 1.5, 3), 1e-12);
        // -2 is clipped to 0, and its log falls back to log(1e-3) from the 1e-3 parameter.
        assertArrayEquals(new double[] {-0.5, 0, log(1e-3), 0.5, -2}, run(t, 5, 0.5, -2), 1e-12);
    }
}
