/*
 * Extends the Commons Math int-to-double hash map so that SparseDoubleArray can keep one map per
 * stored row, marked Serializable.
 */
package com.dorralin.drmatrix.v1_4_14;

import java.io.Serializable;

import org.apache.commons.math3.util.OpenIntToDoubleHashMap;

/**
 * Column-to-value map holding one row's nonzero entries.
 */
class SparseRow extends OpenIntToDoubleHashMap implements Serializable {
    private static final long serialVersionUID = 6892110105L;

    public SparseRow(){
        super();
    }

    public SparseRow(int size){
        // Presizes the map for an expected entry count; replaceData and product pass the old row's
        // size.
        super(size);
    }

}
