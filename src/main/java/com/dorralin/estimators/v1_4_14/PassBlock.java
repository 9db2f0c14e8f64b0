package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/**
 * "Pass" block is a transformation which does not contain any conditions
 */
class PassBlock extends TransparentBlock {
    PassBlock() {
        super();
        this.myType = PASS;
    }

    /**
     * No conditions are kept, so parameters are ignored and value calls leave the array untouched.
     */
    @Override
    public void add(String parameter) throws Exception {}

    @Override
    public void value(String val, DoubleArray values) throws Exception {}

    @Override
    public void value(double val, DoubleArray values) throws Exception {}
}
