/*
 * Checks column plumbing (BIND, MCPICK), the category encoders CRED1 and the nested CRED1b1, the
 * GEO geometry reader, and two failure paths. The run helper feeds only strings, with a null
 * numeric part. pccat and glm build small nested descriptions. cred1b1 chains them into one
 * encoder-and-model pair per column plus one pair over the joined columns 0 and 1.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.ParseException;

import static com.dorralin.Params.dense;
import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ColumnsAndCategoriesTest {

    private static double[] run(Transformer t, int width, String... s) throws Exception {
        BaseDataStructure out = Params.out(width, 0);
        t.transform(row(null, s), out);
        return values(out.d);
    }

    /** PCCAT coding string 0 as code when it equals key, else as 1. */
    private static Params pccat(String key, int code) {
        return Params.tagged().bool(false).ints(0).intValue(1).string(key).intValue(code);
    }

    /** An identity-link GLM. */
    private static Params glm(double intercept, double... coefficients) {
        return Params.tagged().estimatorHeader(false, false, 0, 0).shortValue(0).doubleValue(0)
                .doubleValue(intercept).doubles(coefficients);
    }

    private static Params cred1b1(double... coefficients) {
        // The outputs are column 0 through pccat("a", 2) and a GLM with the given coefficients,
        // column 1 through pccat("b", 3) and 0.5 x, and the joined pair through pccat("a_XX_b", 4)
        // and 1 + x.
        return Params.tagged().bool(true).intValue(2).rawInts(0, 1)
                .string("PCCAT").then(pccat("a", 2)).string("GLM").then(glm(0, coefficients))
                .string("PCCAT").then(pccat("b", 3)).string("GLM").then(glm(0, 0.5))
                .intValue(1).intValue(0).intValue(1).string("PCCAT").then(pccat("a_XX_b", 4))
                .string("GLM").then(glm(1, 1)).ints(1, 1, 1);
    }

    @Test
    void bindCopiesBothPartsAndSkipsANullOne() throws Exception {
        Transformer t = Params.tagged().transformer("BIND");
        BaseDataStructure out = Params.out(2, 1);
        t.transform(row(dense(1, 2), "a"), out);
        t.transform(row(null, "b"), out);
        // The second row's null numeric part leaves 1 and 2 in place, while its string replaces
        // "a".
        assertArrayEquals(new double[] {1, 2}, values(out.d));
        assertArrayEquals(new String[] {"b"}, out.s);
    }

    @Test
    void mcpickPicksNumbersOrElseStrings() throws Exception {
        Transformer t = Params.tagged().ints(2, 0).transformer("MCPICK");
        BaseDataStructure out = Params.out(2, 2);
        t.transform(row(5, 6, 7), out);
        // ints(2, 0) selects column 2 and then column 0, giving 7 and 5. The same order applies to
        // the string row.
        assertArrayEquals(new double[] {7, 5}, values(out.d));
        t.transform(row(dense(), "a", "b", "c"), out);
        assertArrayEquals(new String[] {"c", "a"}, out.s);
    }

    @Test
    void cred1BlendsTheCategoryMeanWithThePrior() throws Exception {
        Transformer t = Params.tagged().intValue(1).intValue(1)
                .intValue(2).string("a").doubleValue(0.8).string("nan").doubleValue(0.2)
                .intValue(2).string("a").doubleValue(2).string("nan").doubleValue(2)
                .doubleValue(0.5).doubleValue(2).transformer("CRED1");
        // "a" in column 1 has mean 0.8 and count 2, and blends with prior 0.5 at weight 2: (2 *
        // 0.8 + 2 * 0.5) / 4 = 0.65.
        assertArrayEquals(new double[] {0.65}, run(t, 1, "x", "a"), 1e-12);
        // A level with no entry yields the prior 0.5 on its own.
        assertArrayEquals(new double[] {0.5}, run(t, 1, "x", "unseen"), 1e-12);
        // The empty string uses the nan entry: (2 * 0.2 + 2 * 0.5) / 4 = 0.35.
        assertArrayEquals(new double[] {0.35}, run(t, 1, "x", ""), 1e-12);
    }

    @Test
    void cred1b1ScoresColumnsAndPairs() throws Exception {
        Transformer t = cred1b1(0.5).transformer("CRED1b1");
        // "a" codes to 2, and 0.5 * 2 = 1. "b" codes to 3, and 0.5 * 3 = 1.5. The pair a_XX_b
        // codes to 4, and 1 + 4 = 5.
        assertArrayEquals(new double[] {1, 1.5, 5}, run(t, 3, "a", "b"));
        // Unlisted "b" in column 0 codes to 1, giving 0.5. The empty string in column 1 scores
        // -0.5, which matches code -1 under 0.5 x. The unlisted pair gives 1 + 1 = 2.
        assertArrayEquals(new double[] {0.5, -0.5, 2}, run(t, 3, "b", ""));
    }

    @Test
    void geoWritesCentroidsAndNanForEmptyValues() throws Exception {
        Transformer t = Params.tagged().ints(0, 1).transformer("GEO");
        // The point gives its own coordinates (1, 2), and the 2-by-2 square gives its centre (1,
        // 1).
        assertArrayEquals(new double[] {1, 2, 1, 1}, run(t, 4, "POINT (1 2)", "POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))"));
        // The segment from (0, 0) to (4, 0) has centroid (2, 0). The empty string writes NaN into
        // both of its slots.
        assertArrayEquals(new double[] {2, 0, Double.NaN, Double.NaN}, run(t, 4, "LINESTRING (0 0, 4 0)", ""));
    }

    @Test
    void badValuesFail() throws Exception {
        Transformer geo = Params.tagged().ints(0).transformer("GEO");
        // Text that is not valid WKT surfaces as the JTS ParseException rather than a NaN output.
        assertThrows(ParseException.class, () -> run(geo, 2, "no geometry"));
        // A column estimator that cannot score fails with the column's score width as message.
        Transformer t = cred1b1(0.5, 0.5).transformer("CRED1b1");
        // Passing two coefficients gives column 0's GLM more weights than its single encoded input
        // can feed.
        assertEquals("1", assertThrows(Exception.class, () -> run(t, 3, "a", "b")).getMessage());
    }
}
