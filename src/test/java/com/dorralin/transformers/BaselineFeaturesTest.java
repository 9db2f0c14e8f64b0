/*
 * Unit tests of single-row feature transformers, each built from a tagged Params byte stream and
 * run through transform(in, out) into a zero-filled output of a given width. BASEDEV and
 * BaselineExtractor read the row's naive_prediction map and predictions_to_boost, and
 * BaselineExtractor also sets the output's boost value and baseline index. DIFF3, FDFEATS,
 * FDFEATSPDM3, FMULTINTER and MSFEATS derive their columns from column pairs, the forecast
 * distance or the series id.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.dorralin.Params.row;
import static com.dorralin.Params.sparse;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BaselineFeaturesTest {

    private static double[] run(Transformer t, int width, BaseDataStructure in) throws Exception {
        // The width must cover the input columns plus those the transformer appends.
        BaseDataStructure out = Params.out(width, 0);
        t.transform(in, out);
        return values(out.d);
    }

    private static BaseDataStructure series(String id, double forecastDistance, double... d) {
        BaseDataStructure in = row(d);
        in.seriesId = id;
        in.forecast_distance = forecastDistance;
        return in;
    }

    private static BaseDataStructure naive(BaseDataStructure in, double boost, Map<String, Double> naive) {
        in.predictions_to_boost = boost;
        // The map is copied into a HashMap, so the row holds its own mutable map.
        in.naive_prediction = new HashMap<>(naive);
        return in;
    }

    @Test
    void basedevAppendsTheDeviationFromTheFirstNaiveFieldFound() throws Exception {
        Transformer t = Params.tagged().intValue(2).string("a").string("b").transformer("BASEDEV");
        // Field a is absent, so b's 4 is used and 10 - 4 = 6 is appended.
        assertArrayEquals(new double[] {1, 2, 6}, run(t, 3, naive(row(1, 2), 10, Map.of("b", 4.0))));
        // Field a is present but NaN, so b's 1 is not used and 0 is appended.
        assertArrayEquals(new double[] {1, 2, 0}, run(t, 3, naive(row(1, 2), 10, Map.of("a", Double.NaN, "b", 1.0))));
    }

    @Test
    void baselineExtractorBoostsAndAppendsStandardizedAndRiditFeatures() throws Exception {
        // Field f1 of column c1: median 8, scale 4, ridit over [0, 20] with cumulative bins {0.5, 1}.
        Transformer t = Params.tagged().bool(false).string("both").string("both").bool(true).string("c1")
                .intValue(1).string("c1").doubleValue(8)
                .intValue(1).string("c1").then(Params.tagged().bool(false).bool(false).intValue(1).doubles(0.5, 1)
                        .intValue(1).doubles(0, 20, 10).intValue(1).bool(false).doubles())
                .intValue(1).string("c1").doubleValue(4)
                .intValue(1).string("f1").intValue(1).string("c1").transformer("BaselineExtractor");
        BaseDataStructure out = Params.out(4, 0);
        t.transform(naive(row(1, 2), 0, Map.of("f1", 12.0)), out);
        // The standardised slot is (12 - 8) / 4 = 1; the boost takes f1's 12, and index 2 is the
        // first appended slot.
        assertArrayEquals(new double[] {1, 2, 1, 0.2}, values(out.d), 1e-12);
        assertEquals(12, out.predictions_to_boost);
        assertEquals(2, out.baseline_index);
        out = Params.out(4, 0);
        t.transform(naive(row(sparse(0, 3)), 0, Map.of("f1", Double.NaN)), out);
        // With f1 NaN the boost falls back to the median 8, so the standardised value is (8 - 8) /
        // 4 = 0.
        assertArrayEquals(new double[] {0, 3, 0, -0.2}, values(out.d), 1e-12);
        assertEquals(8, out.predictions_to_boost);
        // The baseline c1 follows a field f0 that the row lacks: its value takes slot 2.
        t = Params.tagged().bool(false).string("feature").string("standardize").bool(true).string("c1")
                .intValue(1).string("c1").doubleValue(8).intValue(0).intValue(1).string("c1").doubleValue(4)
                .intValue(2).string("f0").string("f1").intValue(2).string("c0").string("c1").transformer("BaselineExtractor");
        out = Params.out(3, 0);
        t.transform(naive(row(1, 2), 0, Map.of("f1", 12.0)), out);
        // With only standardisation configured the width is 3, and the single appended value is
        // again (12 - 8) / 4 = 1.
        assertArrayEquals(new double[] {1, 2, 1}, values(out.d), 1e-12);
        assertEquals(2, out.baseline_index);
    }

    @Test
    void diff3SubtractsPairs() throws Exception {
        Transformer t = Params.tagged().intValue(2).rawInts(3, 1, 0, 2).transformer("DIFF3");
        // The pairs (3,1) and (0,2) give 9 - 5 = 4 and 0 - 1 = -1, then 1 - 1 = 0 and 2 - 1 = 1.
        assertArrayEquals(new double[] {4, -1}, run(t, 2, row(0, 5, 1, 9)));
        assertArrayEquals(new double[] {0, 1}, run(t, 2, row(2, 1, 1, 1)));
    }

    @Test
    void fdfeatsAppendsTheForecastDistanceInFloat() throws Exception {
        Transformer t = Params.tagged().bool(true).bool(true).transformer("FDFEATS");
        // 0.1 comes back as (float) 0.1, so the values pass through float, and the distance 7 is
        // appended.
        assertArrayEquals(new double[] {(float) 0.1, 2, 7}, run(t, 3, series(null, 7, 0.1, 2)));
    }

    @Test
    void fdfeatsPdm3OneHotsTheForecastDistance() throws Exception {
        Transformer t = Params.tagged().bool(false).bool(true).intValue(3).rawInts(1, 3, 7).transformer("FDFEATSPDM3");
        assertArrayEquals(new double[] {1, 2, 0, 0, 1}, run(t, 5, series(null, 7, 1, 2)));
        // Distance 1.5 sets the slot for 1; distance 2, which matches none of 1, 3 and 7, leaves
        // all three zero.
        assertArrayEquals(new double[] {1, 2, 1, 0, 0}, run(t, 5, series(null, 1.5, 1, 2)));
        assertArrayEquals(new double[] {1, 2, 0, 0, 0}, run(t, 5, series(null, 2, 1, 2)));
    }

    @Test
    void fmultinterShiftsTheRowAndFlagsTheSeries() throws Exception {
        Transformer t = Params.tagged().bool(true).intValue(2).string("A").intValue(0).string("B").intValue(2)
                .intValue(2).string("A").string("B").transformer("FMULTINTER");
        // Series B's values move to slots 2 to 4, and the last two slots flag A and B in the
        // listed order.
        assertArrayEquals(new double[] {0, 0, 1, 2, 3, 0, 1}, run(t, 7, series("B", 0, 1, 2, 3)));
        assertArrayEquals(new double[] {1, 2, 3, 0, 0, 1, 0}, run(t, 7, series("A", 0, 1, 2, 3)));
    }

    @Test
    void msfeatsCodesTheSeriesInTheLastColumn() throws Exception {
        Transformer t = Params.tagged().bool(true).string("label").intValue(1).string("A").intValue(3)
                .bool(true).intValue(5).transformer("MSFEATS");
        assertArrayEquals(new double[] {1, 2, 3}, run(t, 3, series("A", 0, 1, 2, 0)));
        // Series A gets its stored code 3 in the last column, and an unseen series gets 4.
        assertArrayEquals(new double[] {1, 2, 4}, run(t, 3, series("unknown", 0, 1, 2, 0)));
        Transformer none = Params.tagged().bool(true).string("none").intValue(0).bool(false).transformer("MSFEATS");
        // With no code table, the series id "7" itself appears as the number 7.
        assertArrayEquals(new double[] {1, 2, 7}, run(none, 3, series("7", 0, 1, 2, 0)));
    }
}
