/*
 * Checks the ridit and robust-standardizing transformers by building each one from a tagged
 * parameter chain and comparing transformed rows with fixed expected values. The rdt5 block is
 * used alone for RDT5 and is also appended inside the STANDRDT5 chain, so both tests expect the
 * same ridit outputs. Tests that loop over names check that the short name and the fully qualified
 * class name build transformers with identical results.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** Ridit (empirical distribution) and robust standardizing transformers. */
class RiditTest {

    /**
     * Takes the output from the caller, so a test can reuse one structure across calls, as the RST
     * test does.
     */
    private static double[] run(Transformer t, BaseDataStructure out, double... in) throws Exception {
        t.transform(row(in), out);
        return values(out.d);
    }

    /** Feature 0 skipped; feature 1 on edges 0..3 by 1 with cumulative hist 0.25, 0.75, 1, median 0.5. */
    private static Params rdt5() {
        return Params.tagged().bool(true).bool(false).intValue(2).doubles(1).doubles(0.25, 0.75, 1)
                .intValue(2).doubles(0, 1, 1).doubles(0, 3, 1).intValue(2).bool(true).bool(false).doubles(0.5);
    }

    @Test
    void rdt3StepsThroughPercentiles() throws Exception {
        Transformer t = Params.tagged().bool(false).intValue(1).doubles(1, 2, 3).doubleValue(1).doubles(0.2, 0.6, 1)
                .doubles(0.5).transformer("RDT3");
        assertArrayEquals(new double[] {0.2}, run(t, Params.out(1, 0), 2.5), 1e-12);
        assertArrayEquals(new double[] {-0.8}, run(t, Params.out(1, 0), 1.2), 1e-12);
    }

    @Test
    void rdt5InterpolatesSkipsAndCentres() throws Exception {
        for (String name : new String[] {"RDT5", "com.dorralin.transformers.RDT5"}) {
            Transformer t = rdt5().transformer(name);
            // The 99 in skipped feature 0 has no effect, and the output holds only the value for
            // feature 1.
            assertArrayEquals(new double[] {-0.5}, run(t, Params.out(1, 0), 99, 1.5));
            assertArrayEquals(new double[] {-1.25}, run(t, Params.out(1, 0), 0, 0.5));
        }
    }

    @Test
    void srdt4SearchesValidPercentilesOnly() throws Exception {
        Transformer t = Params.tagged().bool(false).bool(false).intValue(2).doubles(0).doubles(1, 2, 3, 4)
                .intValue(1).bool(true).intValue(4).bool(true).bool(false).bool(true).bool(true)
                .doubles(0, 1).doubles(0.25, 0.5, 0.75, 1).doubles().doubles(-1, 0.5).transformer("SRDT4");
        // Feature 0 is 9 in both rows, so the two expected values differ only through feature 1.
        assertArrayEquals(new double[] {-0.5}, run(t, Params.out(1, 0), 9, 2.5));
        assertArrayEquals(new double[] {-0.75}, run(t, Params.out(1, 0), 9, 1.2));
    }

    @Test
    void rstStandardizesIntoASparseRow() throws Exception {
        for (String name : new String[] {"RST", "com.dorralin.transformers.RST"}) {
            Transformer t = Params.tagged().doubles(4, 1).doubles(2, 0.5).transformer(name);
            // One sparse output is reused for both calls, so the second assertion also shows that
            // the first call's values are replaced, not added to.
            BaseDataStructure out = row(Params.sparse(0, 0));
            // Centres 4 and 1 with scales 2 and 0.5 give (10-4)/2 = 3 and (2-1)/0.5 = 2, then
            // (4-4)/2 = 0 and (0-1)/0.5 = -2.
            assertArrayEquals(new double[] {3, 2}, run(t, out, 10, 2));
            assertArrayEquals(new double[] {0, -2}, run(t, out, 4, 0));
        }
    }

    @Test
    void standrdt5JoinsStandardizedAndRiditParts() throws Exception {
        // Feature 0 is standardized with centre 4 and scale 2, and feature 1 goes through the rdt5
        // block. The outputs therefore join 3 and 0 with the RDT5 results -0.5 and -1.25.
        Transformer t = Params.tagged().ints(0).ints(1).string("all").then(rdt5())
                .then(Params.tagged().doubles(4).doubles(2)).transformer("STANDRDT5");
        assertArrayEquals(new double[] {3, -0.5}, run(t, Params.out(2, 0), 10, 1.5));
        assertArrayEquals(new double[] {0, -1.25}, run(t, Params.out(2, 0), 4, 0.5));
    }
}
