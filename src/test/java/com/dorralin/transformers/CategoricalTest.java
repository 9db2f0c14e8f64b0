/*
 * Exercises string-level encoders and the SCTXT4 text pick, each built from a chained Params
 * description and run on one row. String rows get an empty numeric part. The entries helper
 * appends a level table as a count followed by name and slot pairs. Where one output is reused
 * across two rows, the second assertion also shows that slots set by the first row are back at
 * zero.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.dense;
import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Encoders of string levels: one-hot, ordinal codes, counts and the text column pick. */
class CategoricalTest {

    private static double[] run(Transformer t, BaseDataStructure out, BaseDataStructure in) throws Exception {
        t.transform(in, out);
        return values(out.d);
    }

    private static BaseDataStructure strings(String... s) {
        return row(dense(), s);
    }

    /** A count, then (string, int) pairs. */
    private static Params entries(Params p, Object... pairs) {
        // pairs.length / 2 counts whole pairs. An odd-length list makes the loop read past the
        // end. A name that is not a String, or a slot that is not an Integer, fails its cast.
        p.intValue(pairs.length / 2);
        for (int i = 0; i < pairs.length; i += 2) {
            p.string((String) pairs[i]).intValue((Integer) pairs[i + 1]);
        }
        return p;
    }

    @Test
    void oohSetsTheLevelOrItsFallback() throws Exception {
        Params p = Params.tagged().intValue(2).intValue(1).string("color").intValue(0).string("size");
        Transformer t = entries(p, "color=red", 0, "color=-1", 1, "size=nan", 2, "size=L", 3).string("=").transformer("OOH");
        BaseDataStructure out = Params.out(4, 0);
        // Column 1 is matched against the color entries and column 0 against size. "red" sets
        // color=red in slot 0, and the empty string sets size=nan in slot 2.
        assertArrayEquals(new double[] {1, 0, 1, 0}, run(t, out, strings("", "red")));
        // An unseen color falls back to color=-1 in slot 1. An unseen size such as XL sets no slot
        // at all.
        assertArrayEquals(new double[] {0, 1, 0, 0}, run(t, out, strings("XL", "blue")));
    }

    @Test
    void ordcat2CodesScalesAndOffsets() throws Exception {
        Transformer t = Params.tagged().intValue(2).rawInts(0, 1).rawInts(0, -1).rawInts(0, -1).shortValue(1).shortValue(1)
                .rawDoubles(0.5, 0).intValue(1).intValue(2).string("a").doubleValue(1).string("b").doubleValue(2)
                .intValue(1).doubles(10, 20, 30).transformer("ORDCAT2");
        // Column 0 maps "b" to 30.5 and an unknown level to -0.5. Column 1 gives -1 for "x" and -2
        // for the empty string, so empty and unknown values get different outputs.
        assertArrayEquals(new double[] {30.5, -1}, run(t, Params.out(2, 0), strings("b", "x")));
        assertArrayEquals(new double[] {-0.5, -2}, run(t, Params.out(2, 0), strings("zzz", "")));
    }

    @Test
    void pccatCountsLevelsAndMissing() throws Exception {
        Params p = entries(Params.tagged().bool(true).intValue(2).rawInts(0, 1), "a", 5, "DORRALIN_MISSING_FLAG_9999", 7);
        Transformer t = entries(p, "b", 3).transformer("PCCAT");
        // The empty string in column 0 is counted under the missing-flag entry, giving 7. "b" in
        // column 1 takes its own count, 3.
        assertArrayEquals(new double[] {7, 3}, run(t, Params.out(2, 0), strings("", "b")));
        // An unseen level such as "q" scores 1 rather than 0.
        assertArrayEquals(new double[] {5, 1}, run(t, Params.out(2, 0), strings("a", "q")));
    }

    @Test
    void pdm2FoldsSmallLevelsAndKeepsFrequentMissing() throws Exception {
        Params p = Params.tagged().intValue(2).intValue(2).intValue(0).string("c").intValue(5).intValue(1).string("x")
                .intValue(1).string("d").intValue(1).intValue(1).string("y");
        Transformer t = entries(p, "c-x", 0, "c-nan", 1, "c-small_count", 2, "d-small_count", 3, "d-y", 4).transformer("PDM2");
        BaseDataStructure out = Params.out(5, 0);
        // Empty values go to c-nan in slot 1 for the first column. The second column has no nan
        // entry, so its empty value goes to d-small_count in slot 3.
        assertArrayEquals(new double[] {0, 1, 0, 1, 0}, run(t, out, strings("", "")));
        // "q" is unknown for c and falls to c-small_count in slot 2; "y" matches d-y in slot 4.
        assertArrayEquals(new double[] {0, 0, 1, 0, 1}, run(t, out, strings("q", "y")));
    }

    @Test
    void pdm3EncodesNumericLevelsByTypeAndStrings() throws Exception {
        Params p = Params.tagged().ints(1, 0).intValue(2).string("a").string("b").intValue(2).string("int64").string("float32");
        p = entries(p, "a_3", 0, "b_2.5", 1, "a_small_count", 2, "b_small_count", 3).string("_");
        // The same parameters are loaded under the short name and under the fully qualified class
        // name, so both lookups must give the same encoder.
        for (String name : new String[] {"PDM3", "com.dorralin.transformers.dr660e28b101543af970db0204.PDM3"}) {
            Transformer t = p.transformer(name);
            BaseDataStructure out = Params.out(4, 0);
            // ints(1, 0) pairs a with column 1 and b with column 0. So 3 matches a_3 in slot 0 and
            // 2.5 matches b_2.5 in slot 1.
            assertArrayEquals(new double[] {1, 1, 0, 0}, run(t, out, row(2.5, 3)));
            // String input works too: "3" for a hits a_3, and the unknown "x" for b falls to
            // b_small_count in slot 3.
            assertArrayEquals(new double[] {1, 0, 0, 1}, run(t, out, strings("x", "3")));
        }
    }

    @Test
    void sctxt4PicksTheNumberOrTheText() throws Exception {
        Transformer t = Params.tagged().intValue(1).transformer("SCTXT4");
        BaseDataStructure out = Params.out(1, 1);
        // intValue(1) selects column 1, so the numeric row yields 5.
        assertArrayEquals(new double[] {5}, run(t, out, row(4, 5)));
        t.transform(strings("a", "b"), out);
        // For a string row, the same column 1 pick writes "b" to the string output.
        assertEquals("b", out.s[0]);
    }
}
