package com.dorralin.transformers;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.row;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class ClippingTest {

    @Test
    void clipperBoundsEachColumn() throws Exception {
        Transformer t = Params.tagged().doubles(0, -1).doubles(10, 1).transformer("Clipper");
        BaseDataStructure out = Params.out(2, 0);
        t.transform(row(-5, 3), out);
        assertArrayEquals(new double[] {0, 1}, values(out.d));
        t.transform(row(4, -0.5), out);
        assertArrayEquals(new double[] {4, -0.5}, values(out.d));
    }
}
