package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/**
 * Block flagging a missing input: every column is 1 when the value is missing (NaN, or a null,
 * empty or "nan" string) and 0 otherwise. The row values carry nothing to collect.
 */
class MissingFlagBlock extends TransparentBlock {
    MissingFlagBlock() {
        myType = MISSING_FLAG;
    }

    @Override
    public void add(String value) throws Exception {
    }

    @Override
    public void value(String val, DoubleArray values) throws Exception {
        fill(val == null || val.equals("") || val.equals("nan"), values);
    }

    @Override
    public void value(double val, DoubleArray values) throws Exception {
        fill(Double.isNaN(val), values);
    }

    private static void fill(boolean missing, DoubleArray values) {
        for (int i = 0; i < values.size(); i++) {
            values.set(i, missing ? 1.0 : 0.0);
        }
    }
}
