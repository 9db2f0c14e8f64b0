package com.dorralin.drmatrix.dr62ba982fdb81f229640e8b36;

import java.io.Serializable;

import util.OpenIntToDoubleHashMap;

/**
 * Column-to-value map holding one row's nonzero entries.
 */
class SparseRow extends OpenIntToDoubleHashMap implements Serializable {
    private static final long serialVersionUID = 6892110105L;

    public SparseRow(){
        super();
    }

    public SparseRow(int size){
        super(size);
    }

}
