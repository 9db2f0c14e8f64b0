/*
 * Checks that DenseDoubleArray and SparseDoubleArray keep the same rules for dot, set, copy, mult,
 * subtract, divide and normalize, including when the two kinds are mixed. Params.dense and
 * Params.sparse build arrays from plain values, and Params.values reads them back as a double
 * array. A sparse array counts only its stored non-zeros in getNnz, which these tests use to show
 * that writing zero removes an entry.
 */
package com.dorralin.drmatrix;

import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.dense;
import static com.dorralin.Params.sparse;
import static com.dorralin.Params.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The rules of the dense and sparse arrays that the transformers rest on. */
class DoubleArrayTest {

    @Test
    void dotMixesKindsAndChecksLengths() {
        // 1*0 + 2*5 + 3*1 = 13, the same in either order.
        assertEquals(13, dense(1, 2, 3).dot(sparse(0, 5, 1)));
        assertEquals(13, sparse(0, 5, 1).dot(dense(1, 2, 3)));
        // 0*3 + 5*1 + 1*0 = 5.
        assertEquals(5, sparse(0, 5, 1).dot(sparse(3, 1, 0)));
        // Lengths 2 and 3 differ, so dot throws.
        assertThrows(IllegalArgumentException.class, () -> sparse(1, 2).dot(dense(1, 2, 3)));
    }

    @Test
    void setOverwritesEveryPosition() {
        SparseDoubleArray s = (SparseDoubleArray) sparse(1, 2, 0);
        s.set(dense(0, 0, 3));
        assertArrayEquals(new double[] {0, 0, 3}, values(s));
        // Only the 3 is stored; the old 1 and 2 were overwritten with zeros.
        assertEquals(1, s.getNnz());
        s.set(2, 0);
        assertEquals(0, s.getNnz());
        s.set(sparse(4, 0, 5));
        assertArrayEquals(new double[] {4, 0, 5}, values(s));
        // An empty sparse source clears everything stored before.
        s.set(new SparseDoubleArray(3));
        assertEquals(0, s.get(0));
        DoubleArray d = dense(7, 7, 7);
        d.set(sparse(0, 1, 0));
        assertArrayEquals(new double[] {0, 1, 0}, values(d));
    }

    @Test
    void copyIsDeepAndKeepsKind() {
        for (DoubleArray a : new DoubleArray[] {dense(1, 2), sparse(1, 2)}) {
            DoubleArray c = a.copy();
            c.set(0, 9);
            assertEquals(a.getClass(), c.getClass());
            assertArrayEquals(new double[] {1, 2}, values(a));
            assertArrayEquals(new double[] {9, 2}, values(c));
        }
    }

    @Test
    void multClearsAndFillsTheTarget() {
        DoubleArray w = new DenseDoubleArray(2, 2);
        // w holds 1, 2, 3, 4 in flat order; x·w then gives 0*1 + 2*3 = 6 and 0*2 + 2*4 = 8, and
        // the target's 7s are replaced.
        for (int i = 0; i < 4; i++) w.set(i, i + 1);
        for (DoubleArray x : new DoubleArray[] {dense(0, 2), sparse(0, 2)}) {
            assertArrayEquals(new double[] {6, 8}, values(x.mult(w, dense(7, 7))));
        }
        // An all-zero input still clears the target to zeros.
        assertArrayEquals(new double[] {0, 0}, values(new SparseDoubleArray(2).mult(w, dense(7, 7))));
        // A sparse copy of w times w is the 2x2 product [[7, 10], [15, 22]].
        assertArrayEquals(new double[] {7, 10, 15, 22}, values(new SparseDoubleArray(w).mult(w, new DenseDoubleArray(2, 2))));
        // Three inputs against two rows of w throws.
        assertThrows(IllegalArgumentException.class, () -> dense(1, 2, 3).mult(w, dense(0, 0)));
    }

    @Test
    void subtractAndDivideReachImplicitZerosOfASparseReceiver() {
        DoubleArray s = sparse(0, 4, 0);
        // The implicit zero at index 0 becomes 0 - 1 = -1.
        s.subtract(dense(1, 1, 0));
        assertArrayEquals(new double[] {-1, 3, 0}, values(s));
        // The implicit zero at index 2 is divided too: 0 / 0 gives NaN.
        s.divide(dense(2, 0.5, 0));
        assertArrayEquals(new double[] {-0.5, 6, Double.NaN}, values(s));
    }

    @Test
    void normalizeScalesToUnitNorm() {
        DoubleArray d = dense(1, 0, -3);
        // The L1 norm is |1| + |-3| = 4.
        d.normalize(DoubleArray.Norm.L1);
        assertArrayEquals(new double[] {0.25, 0, -0.75}, values(d));
        DoubleArray s = sparse(0, 3, 4);
        // The L2 norm is sqrt(9 + 16) = 5.
        s.normalize(DoubleArray.Norm.L2);
        assertArrayEquals(new double[] {0, 0.6, 0.8}, values(s), 1e-12);
    }
}
