package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

class InitialPassBlock extends TransparentBlock {
    InitialPassBlock() { myType = PASS; }

    /**
     * Added values are ignored, so the output never depends on anything collected.
     */
    @Override
    public void add(String value) throws Exception {
        // nothing to collect; values are passed through unchanged
    }

    /**
     * Every output slot gets the same value, and an empty array is left untouched.
     */
    @Override
    // pass the incoming value through to every output slot
    public void value(String val, DoubleArray values) throws Exception {
        double v = RatingTableModel.toDouble(val);
        for (int i = 0; i < values.size(); i++) {
            values.set(i, v);
        }
    }

    @Override
    public void value(double val, DoubleArray values) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            values.set(i, val);
        }
    }
}
