/*
 * Checks three binning transformers. A shared helper writes each row into a five-slot output and
 * reads the numbers back. BINNING and BINNING2 share one parameter chain and differ only in the
 * name passed to transformer. GS has its own chain and reuses a six-slot output across two rows.
 */
package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class BinningTest {

    /** Column 0 passed on, column 1 of type 0, column 2 one-hot over the bins {1, 5}. */
    private static final Params BINS = Params.tagged().ints(0).ints(1, 2).shorts(0, 2).intValue(1).doubles(1, 5);

    private static double[] run(Transformer t, double... in) throws Exception {
        BaseDataStructure out = Params.out(5, 0);
        t.transform(row(in), out);
        return values(out.d);
    }

    @Test
    void binningOneHotsTheBinAndNanGoesLast() throws Exception {
        Transformer t = BINS.transformer("BINNING");
        // Columns 0 and 1 pass through as 7 and 8. The value 3 sets the middle of the three slots
        // after them, and NaN sets the last one.
        assertArrayEquals(new double[] {7, 8, 0, 1, 0}, run(t, 7, 8, 3));
        assertArrayEquals(new double[] {1, -2, 0, 0, 1}, run(t, 1, -2, Double.NaN));
    }

    @Test
    void binning2FlagsPositiveRawColumns() throws Exception {
        Transformer t = BINS.transformer("BINNING2");
        // BINNING2 turns column 1 into a flag: 8 gives 1 and -2 gives 0. In the next row, 0.5
        // lands in the first bin slot.
        assertArrayEquals(new double[] {7, 1, 0, 1, 0}, run(t, 7, 8, 3));
        assertArrayEquals(new double[] {1, 0, 1, 0, 0}, run(t, 1, -2, 0.5));
    }

    @Test
    void gsSplitsIntoIntervalsAndFlagsOrFillsNan() throws Exception {
        // Column 0 had NaNs (flag slot) and breaks {1, 5, 9}; column 1 none, median 3, break {2}.
        Transformer t = Params.tagged().intValue(4).ints(0, 1).ints(1, 0).doubles(0, 3)
                .intValue(2).doubles(1, 5, 9).doubles(2).transformer("GS");
        BaseDataStructure out = Params.out(6, 0);
        t.transform(row(5, 1), out);
        // With real values only slot 3 is set. Two NaNs set slots 0 and 5, one per column, so the
        // earlier slot 3 is back at zero.
        assertArrayEquals(new double[] {0, 0, 0, 1, 0, 0}, values(out.d));
        t.transform(row(Double.NaN, Double.NaN), out);
        assertArrayEquals(new double[] {1, 0, 0, 0, 0, 1}, values(out.d));
    }
}
