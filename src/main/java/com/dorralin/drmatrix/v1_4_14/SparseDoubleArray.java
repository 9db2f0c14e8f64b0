/*
 * Stores a sparse matrix of doubles as a hash map from row index to a SparseRow of column-to-value
 * pairs, and keeps a running count of stored non-zeros. Only non-zero values are kept: absent rows
 * and columns read as zero. Every operation walks only the stored entries, so each one that can
 * create or remove a value must also adjust nnz. Several methods (norm, dot, iterator) accept only
 * single-row vectors, and the element-wise methods change this object in place and return it.
 */
package com.dorralin.drmatrix.v1_4_14;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.util.OpenIntToDoubleHashMap;

public class SparseDoubleArray extends DoubleArray {
    private static final long serialVersionUID = 6892110104L;

    /**
     * Count of stored non-zero values. getRowIndices, getColIndices and getData size their arrays
     * from it, so it must equal the total entries across all rows.
     */
    int nnz;
    /**
     * Row index to that row's stored column/value pairs. A key may map to an empty row, because
     * set creates the row before it checks the value.
     */
    HashMap<Integer, SparseRow> entries = new HashMap<>();

    public SparseDoubleArray() {
        this(0, 0);
    }

    public SparseDoubleArray(int nRows, int nCols){
        super(nRows, nCols);
        nnz = 0;
    }

    /**
     * Builds a row vector of shape 1 x nCols, the shape that norm, dot and iterator require.
     */
    public SparseDoubleArray(int nCols){
        this(1, nCols);
    }

    // Copy constructor
    public SparseDoubleArray(DoubleArray A) {
        // Sizes this object like A, then copies A's values through set(DoubleArray).
        this(A.numRows(), A.numCols());
        set(A);
    }

    public boolean isSparse() {
        return true;
    }

    public DoubleArray copy() {
        SparseDoubleArray B = new SparseDoubleArray(nRows, nCols);
        B.set(this);
        return B;
    }

    public int getNnz() {
        return nnz;
    }

    public HashMap<Integer, SparseRow> getEntries() {
        return entries;
    }

    /**
     * Together with getColIndices and getData this gives a coordinate list. All three walk the
     * same map and row iterators in the same order, so position k in each array describes the same
     * entry as long as nothing changes between the calls.
     */
    public int[] getRowIndices() {
        int k = 0;
        int[] rowIndices = new int[nnz];
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            // Repeats the row key once per stored entry in that row. For example, a row 2 holding
            // two values adds 2, 2.
            for(int j = 0; j < rowEntry.getValue().size(); j++)
                rowIndices[k++] = rowEntry.getKey();
        }
        return rowIndices;
    }

    public int[] getColIndices() {
        int k = 0;
        int[] colIndices = new int[nnz];
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                colIndices[k++] = rowIterator.key();
            }
        }
        return colIndices;
    }

    public double[] getData() {
        int k = 0;
        double[] data = new double[nnz];
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                data[k++] = rowIterator.value();
            }
        }
        return data;
    }

    /**
     * Bounds are checked against the declared shape, so a missing row or column gives 0 rather
     * than an exception only for in-range indices.
     */
    public double get(int row, int col){
        if(row < 0 || col < 0 || row >= nRows || col >= nCols)
            throw new IndexOutOfBoundsException("Index out of bounds.");

        if(!entries.containsKey(row))
            return 0;

        SparseRow sparse_row = entries.get(row);
        if(!sparse_row.containsKey(col))
            return 0;
        else
            return sparse_row.get(col);
    }

    /**
     * Keeps nnz in step with the stored entries. Writing 5 to an empty cell raises it by one,
     * writing 7 over that cell leaves it unchanged, and writing 0 removes the entry and lowers it
     * by one. Writing 0 to a cell that is already empty changes nothing. Indices are not
     * bounds-checked here.
     */
    public void set(int row, int col, double value){
        SparseRow sparse_row;
        if(!entries.containsKey(row)) {
            sparse_row = new SparseRow();
            entries.put(row, sparse_row);
        } else
            sparse_row = entries.get(row);
        if(value != 0) {
            if (!sparse_row.containsKey(col))
                nnz++;
            sparse_row.put(col, value);
        }
        else if(sparse_row.containsKey(col)){
            sparse_row.remove(col);
            nnz--;
        }
    }

    /**
     * A dense source goes to the superclass copy. A sparse source is copied deeply, row by row, so
     * later writes to either object do not affect the other. The shape of this object is kept.
     */
    @Override
    public void set(DoubleArray A){
        if(!(A instanceof SparseDoubleArray)) {
            super.set(A);
            return;
        }

        entries.clear();
        nnz = ((SparseDoubleArray) A).getNnz();
        for(Map.Entry<Integer, SparseRow> rowEntry: ((SparseDoubleArray) A).getEntries().entrySet()) {
            int key = rowEntry.getKey();
            SparseRow newRow = new SparseRow();
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                newRow.put(rowIterator.key(), rowIterator.value());
            }
            entries.put(key, newRow);
        }
    }

    /**
     * Computes B = this x A. Each output cell (row, j) is the sum, over the stored entries (k, v)
     * of that row, of v * A(k, j). For example, row 0 = {1: 2.0} with A(1, 0) = 3 gives B(0, 0) =
     * 6.
     */
    @Override
    public DoubleArray mult(DoubleArray A, DoubleArray B){
        checkMultDimensions(A, B);
        // Rows with no stored entries are never visited, so B must be cleared first for those
        // output rows to read as zero.
        B.zero();
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            int row = rowEntry.getKey();
            for(int iA = 0; iA < A.numCols(); iA++) {
                double sum = 0;
                OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
                while(rowIterator.hasNext()) {
                    rowIterator.advance();
                    sum += A.get(rowIterator.key(), iA) * rowIterator.value();
                }
                B.set(row, iA, sum);
            }
        }
        return B;
    }

    /**
     * Only single-row vectors are accepted. Skipping the implicit zeros is exact for both norms:
     * entries {3, -4} give L1 = 7 and L2 = 5.
     */
    @Override
    public double norm(Norm p){
        if(nRows != 1)
            throw new UnsupportedOperationException("Must be a Vector");

        switch(p) {
            case L1:
                return l1Norm();
            case L2:
                return l2Norm();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Both operands must be single-row vectors of matching size. Only this object's non-zeros are
     * visited, and each is multiplied by A's value at the same column through A's single-index
     * get.
     */
    @Override
    public double dot(DoubleArray A){
        if(A.nRows != 1 || this.nRows != 1)
            throw new UnsupportedOperationException("A must be a Vector");
        checkDimensions(this, A);
        double sum = 0;
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()){
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                sum += rowIterator.value() * A.get(rowIterator.key());
            }
        }
        return sum;
    }

    @Override
    public DoubleArray add(double value){
        throw new UnsupportedOperationException("Add is not implemented");
    }

    /**
     * Scaling by 0 maps every value to zero, so replaceData drops every entry and nnz reaches 0,
     * while the row keys stay as empty rows.
     */
    @Override
    public DoubleArray scale(double scale){
        replaceData(p -> p * scale);
        return this;
    }

    /**
     * Element-wise product in place. Only this object's stored cells are multiplied, because a
     * zero here stays zero whatever A holds. A product of zero is dropped and nnz is lowered to
     * match.
     */
    @Override
    public DoubleArray product(DoubleArray A){
        checkDimensions(this, A);
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            SparseRow row = rowEntry.getValue();
            SparseRow resultRow = new SparseRow(row.size());
            OpenIntToDoubleHashMap.Iterator rowIterator = row.iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                double newValue = rowIterator.value() * A.get(rowEntry.getKey(), rowIterator.key());
                if(newValue == 0)
                    nnz--;
                else
                    resultRow.put(rowIterator.key(), newValue);
            }
            // Replacing the value of an existing key is not a structural change to the HashMap, so
            // this put does not break the entrySet iteration.
            entries.put(rowEntry.getKey(), resultRow);
        }
        return this;
    }

    /**
     * Dropping all rows is the sparse form of zero, and the shape is kept.
     */
    @Override
    public void zero(){
        entries.clear();
        nnz = 0;
    }

    private double l1Norm(){
        double result = 0;
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                result += Math.abs(rowIterator.value());
            }
        }
        return result;
    }

    private double l2Norm(){
        double result = 0;
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                result += Math.pow(rowIterator.value(), 2);
            }
        }
        return Math.sqrt(result);
    }

    /**
     * Applies the operator only to stored values, so the implicit zeros are never passed to it.
     * Only operators that map 0 to 0 give the same result as on a dense array. Results equal to 0
     * are removed and nnz is lowered, which keeps the sparse invariant.
     */
    public void replaceData(DoubleUnaryOperator doubleUnaryOperator) {
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()) {
            SparseRow row = rowEntry.getValue();
            SparseRow resultRow = new SparseRow(row.size());
            OpenIntToDoubleHashMap.Iterator rowIterator = row.iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                double newValue = doubleUnaryOperator.applyAsDouble(rowIterator.value());
                if(newValue == 0)
                    nnz--;
                else
                    resultRow.put(rowIterator.key(), newValue);
            }
            entries.put(rowEntry.getKey(), resultRow);
        }
    }

    /**
     * For a non-empty vector every entry is in row 0, so that row's iterator covers the whole
     * vector. An empty array returns an iterator over a fresh empty row instead of looking up row
     * 0, which may not exist.
     */
    public OpenIntToDoubleHashMap.Iterator iterator() {
        if(nnz == 0)
            return (new SparseRow()).iterator();
        else if(nRows == 1)
            return entries.get(0).iterator();
        else
            throw new UnsupportedOperationException("Iterator is not implemented for matrix");
    }

    /**
     * Lists the entries as "row,col=value" followed by a space, for example "{0,2=1.5 }". An empty
     * array prints "{}".
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder("{");
        for(Map.Entry<Integer, SparseRow> rowEntry: entries.entrySet()){
            OpenIntToDoubleHashMap.Iterator rowIterator = rowEntry.getValue().iterator();
            while(rowIterator.hasNext()) {
                rowIterator.advance();
                res.append(rowEntry.getKey() + "," + rowIterator.key() + "=" + rowIterator.value() + " ");
            }
        }
        res.append("}");
        return res.toString();
    }
}
