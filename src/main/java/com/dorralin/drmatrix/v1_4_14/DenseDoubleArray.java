package com.dorralin.drmatrix.v1_4_14;

/**
 * Stores every entry in one row-major array.
 */
public class DenseDoubleArray extends DoubleArray {
    private static final long serialVersionUID = 1L;

    private final double[] data;

    public DenseDoubleArray() {
        this(0, 0);
    }

    public DenseDoubleArray(int nCols) {
        this(1, nCols);
    }

    public DenseDoubleArray(int nRows, int nCols) {
        super(nRows, nCols);
        data = new double[nRows * nCols];
    }

    // Copy constructor: the same shape, the values copied
    public DenseDoubleArray(DoubleArray A) {
        this(A.numRows(), A.numCols());
        set(A);
    }

    @Override
    public double get(int row, int col) {
        return data[row * nCols + col];
    }

    @Override
    public void set(int row, int col, double value) {
        data[row * nCols + col] = value;
    }

    @Override
    public DoubleArray copy() {
        return new DenseDoubleArray(this);
    }

    /** The backing array, of length size(). */
    public double[] getData() {
        return data;
    }
}
