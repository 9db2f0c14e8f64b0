/*
 * Computes ridit scores per feature, using a binary search that only lands on breakpoints flagged
 * valid in ecdfs. For feature k, apply_ridit adds the prob values found for x and for x minus
 * eps[k], each taken as 0 below min_value[k], and subtracts 1. Features with negative eps are left
 * out, and kept features fill consecutive output slots.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class SRDT4 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private boolean sparse;
    private boolean single_precision;
    private double[][] percentiles;
    private boolean[][] ecdfs;
    private double[] min_value;
    private double[] prob;
    private double[] medians;
    private double[] eps;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        sparse = dis.readBoolean();
        single_precision = dis.readBoolean();

        int size = dis.readInt();
        percentiles = new double[size][];
        for (int i = 0; i < size; i++) {
            percentiles[i] = VertexHelper.readDoubleArray(dis, -1);
        }

        ecdfs = new boolean[size][];
        for (int i = 0; i < size; i++) {
            int len = dis.readInt();
            ecdfs[i] = new boolean[len];
            for (int j = 0; j < len; j++) {
                ecdfs[i][j] = dis.readBoolean();
            }
        }

        min_value = VertexHelper.readDoubleArray(dis, -1);
        prob = VertexHelper.readDoubleArray(dis, -1);
        medians = VertexHelper.readDoubleArray(dis, -1);
        eps = VertexHelper.readDoubleArray(dis, -1);
    }

    /**
     * Returns the first index in [start, end) whose flag is true, or -1 if there is none.
     */
    private int get_first_valid_idx(boolean[] valid, int start, int end) {
        for (int i = start; i < end; i++) {
            if (valid[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recursively narrows [start, end) toward the valid breakpoint at or below x. The midpoint
     * moves forward to the next valid index, and if there is none, the lower half is searched.
     * E.g. values {1,2,3,4}, all valid, and x=2.5: index 2 holds 3>2.5, so [0,2) is searched;
     * index 1 holds 2<=2.5, so [1,2) is searched and 1 is returned.
     */
    private int binary_search(double[] values, boolean[] valid, int start, int end, double x) {
        if (end - start <= 1) {
            return start;
        }

        int candidate_pivot = (start + end) / 2;
        int pivot = get_first_valid_idx(valid, candidate_pivot, end);
        if (pivot < 0) {
            return binary_search(values, valid, start, candidate_pivot, x);
        }
        else if (x >= values[pivot]) {
            return binary_search(values, valid, pivot, end, x);
        } else {
            return binary_search(values, valid, start, pivot, x);
        }
    }

    private int searchsorted(double[] percentiles, boolean[] valid, double x) {
        // NaN maps to the last position, and a feature with no valid breakpoint maps to 0.
        if (Double.isNaN(x)) {
            return percentiles.length - 1;
        }
        int start = get_first_valid_idx(valid, 0, percentiles.length);
        if (start < 0) {
            return 0;
        }
        return binary_search(percentiles, valid, start, percentiles.length, x);
    }

    private double apply_ridit(double x, int k) {
        double x1 = x - eps[k];

        double v1 = 0;
        if (x >= min_value[k]) {
            // prob is indexed by the search position alone, so one table serves every feature.
            v1 = prob[searchsorted(percentiles[k], ecdfs[k], x)];
        }
        double v2 = 0;
        if (x1 >= min_value[k]) {
            v2 = prob[searchsorted(percentiles[k], ecdfs[k], x1)];
        }
        v1 = v1 + v2 - 1;
        if (single_precision) {
            return (float)v1;
        } else {
            return v1;
        }
    }
    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        int j = 0;
        if (sparse) {
            for (int i = 0; i < in.d.size(); i++) {
                // A negative eps drops the feature; in sparse mode, medians is indexed by output
                // slot j.
                if (eps[i] >= 0.0) {
                    out.d.set(j, apply_ridit(in.d.get(i), i) - medians[j]);
                    j++;
                }
            }
        } else {
            for (int i = 0; i < in.d.size(); i++) {
                 if (eps[i] >= 0.0) {
                     out.d.set(j++, apply_ridit(in.d.get(i), i));
                 }
            }
        }

    }
}
