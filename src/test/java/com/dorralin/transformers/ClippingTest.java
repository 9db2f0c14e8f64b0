/*
 * Checks four clipping transformers on two-column rows. Each parameter chain lists one lower bound
 * per column, then one upper bound per column. Clipper uses [0, 10] and [-1, 1]. Clipper2,
 * CubeClipper and InverseClipper share BOUNDS, [-5, 5] and [0, 100], and clip the value, its cube
 * or its reciprocal.
 */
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
        // -5 rises to the lower bound 0, and 3 falls to the upper bound 1.
        assertArrayEquals(new double[] {0, 1}, values(out.d));
        t.transform(row(4, -0.5), out);
        assertArrayEquals(new double[] {4, -0.5}, values(out.d));
    }

    private static final Params BOUNDS = Params.tagged().doubles(-5, 0).doubles(5, 100);

    @Test
    void clipper2ClipsLikeClipper() throws Exception {
        Transformer t = BOUNDS.transformer("Clipper2");
        BaseDataStructure out = Params.out(2, 0);
        t.transform(row(-8, 3), out);
        assertArrayEquals(new double[] {-5, 3}, values(out.d));
        t.transform(row(1, 200), out);
        assertArrayEquals(new double[] {1, 100}, values(out.d));
    }

    @Test
    void cubeClipperClipsTheCube() throws Exception {
        Transformer t = BOUNDS.transformer("CubeClipper");
        BaseDataStructure out = Params.out(2, 0);
        t.transform(row(2, 3), out);
        // 2 cubes to 8, which is cut to 5. 3 cubes to 27, inside [0, 100].
        assertArrayEquals(new double[] {5, 27}, values(out.d));
        t.transform(row(-1.5, -1), out);
        // (-1.5)^3 = -3.375 stays inside [-5, 5], while -1 cubes to -1 and rises to the lower
        // bound 0.
        assertArrayEquals(new double[] {-3.375, 0}, values(out.d));
    }

    @Test
    void inverseClipperClipsTheReciprocal() throws Exception {
        Transformer t = BOUNDS.transformer("InverseClipper");
        BaseDataStructure out = Params.out(2, 0);
        t.transform(row(0.1, 0.5), out);
        // 1 / 0.1 = 10 is cut to 5, and 1 / 0.5 = 2 passes unchanged.
        assertArrayEquals(new double[] {5, 2}, values(out.d));
        t.transform(row(-4, 0), out);
        // 1 / -4 = -0.25 passes. An input of 0 gives the upper bound 100, which matches the
        // infinity from 1 / 0.0 being clipped.
        assertArrayEquals(new double[] {-0.25, 100}, values(out.d));
    }
}
