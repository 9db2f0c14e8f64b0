package com.dorralin.drmatrix.v1_4_14;

import java.io.Serializable;

/**
 * An nRows x nCols array of doubles. Rows are vectors of 1 x nCols; the single-index members walk
 * the array in row-major order. Everything here reaches the values only through get(row, col) and
 * set(row, col, value), so the sparse and the dense kind share it.
 */
public abstract class DoubleArray implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Norm { L1, L2 }

    protected int nRows;
    protected int nCols;

    protected DoubleArray(int nRows, int nCols) {
        this.nRows = nRows;
        this.nCols = nCols;
    }

    public abstract double get(int row, int col);

    public abstract void set(int row, int col, double value);

    public abstract DoubleArray copy();

    public int numRows() {
        return nRows;
    }

    public int numCols() {
        return nCols;
    }

    public int size() {
        return nRows * nCols;
    }

    public double get(int i) {
        return get(i / nCols, i % nCols);
    }

    public void set(int i, double value) {
        set(i / nCols, i % nCols, value);
    }

    public void add(int i, double value) {
        set(i, get(i) + value);
    }

    /**
     * Copies A's values into this array's own storage, position by position, zeros included, so
     * entries this array held before are overwritten.
     */
    public void set(DoubleArray A) {
        for (int r = 0; r < A.nRows; r++) {
            for (int c = 0; c < A.nCols; c++) {
                set(r, c, A.get(r, c));
            }
        }
    }

    public void zero() {
        for (int i = 0; i < size(); i++) {
            set(i, 0);
        }
    }

    /**
     * B = this * A. B must be shaped nRows x A.numCols(); it is cleared first and returned.
     */
    public DoubleArray mult(DoubleArray A, DoubleArray B) {
        checkMultDimensions(A, B);
        B.zero();
        for (int r = 0; r < nRows; r++) {
            for (int c = 0; c < A.nCols; c++) {
                double sum = 0;
                for (int k = 0; k < nCols; k++) {
                    sum += get(r, k) * A.get(k, c);
                }
                B.set(r, c, sum);
            }
        }
        return B;
    }

    public double dot(DoubleArray A) {
        if (A.nRows != 1 || this.nRows != 1)
            throw new UnsupportedOperationException("A must be a Vector");
        checkDimensions(this, A);
        double sum = 0;
        for (int i = 0; i < nCols; i++) {
            sum += get(i) * A.get(i);
        }
        return sum;
    }

    public DoubleArray add(double value) {
        for (int i = 0; i < size(); i++) {
            set(i, get(i) + value);
        }
        return this;
    }

    public DoubleArray scale(double scale) {
        for (int i = 0; i < size(); i++) {
            set(i, get(i) * scale);
        }
        return this;
    }

    /** Element-wise product, in place. */
    public DoubleArray product(DoubleArray A) {
        checkDimensions(this, A);
        for (int i = 0; i < size(); i++) {
            set(i, get(i) * A.get(i));
        }
        return this;
    }

    /** Element-wise difference, in place, over every position. */
    public void subtract(DoubleArray A) {
        checkDimensions(this, A);
        for (int i = 0; i < size(); i++) {
            set(i, get(i) - A.get(i));
        }
    }

    /** Element-wise quotient, in place, over every position. */
    public void divide(DoubleArray A) {
        checkDimensions(this, A);
        for (int i = 0; i < size(); i++) {
            set(i, get(i) / A.get(i));
        }
    }

    public double norm(Norm p) {
        if (nRows != 1)
            throw new UnsupportedOperationException("Must be a Vector");
        double result = 0;
        for (int i = 0; i < nCols; i++) {
            result += p == Norm.L1 ? Math.abs(get(i)) : get(i) * get(i);
        }
        return p == Norm.L1 ? result : Math.sqrt(result);
    }

    /** Scales this vector to unit p-norm. */
    public void normalize(Norm p) {
        scale(1.0 / norm(p));
    }

    protected static void checkDimensions(DoubleArray a, DoubleArray b) {
        if (a.nRows != b.nRows || a.nCols != b.nCols)
            throw new IllegalArgumentException("Dimensions differ: " + a.nRows + "x" + a.nCols + " and " + b.nRows + "x" + b.nCols);
    }

    protected void checkMultDimensions(DoubleArray A, DoubleArray B) {
        if (nCols != A.nRows || B.nRows != nRows || B.nCols != A.nCols)
            throw new IllegalArgumentException("Dimensions do not fit " + nRows + "x" + nCols + " * " + A.nRows + "x" + A.nCols + " = " + B.nRows + "x" + B.nCols);
    }
}
