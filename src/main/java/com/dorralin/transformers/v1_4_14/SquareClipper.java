package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;

/**
 * Squares each cell and then clamps the result to the column bounds, so the bounds apply to the
 * squared value; CubeClipper's twin with exponent 2. Its stream is Clipper's.
 */
public class SquareClipper extends Clipper {
    private static final long serialVersionUID = 1L;

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        BaseDataStructure squared = new BaseDataStructure();
        squared.d = in.d.copy().product(in.d);
        super.transform(squared, out);
    }
}
