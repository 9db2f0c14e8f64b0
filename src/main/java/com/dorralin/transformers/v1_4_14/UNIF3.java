package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/**
 * Quantile transform to the uniform distribution: each listed column is interpolated against its
 * fitted quantiles, whose uniform scores are the references, and the score is written at the
 * column's own position. Values at or below the first quantile give 0, at or above the last give
 * 1, NaN stays NaN; columns not listed are left as they are in out.
 */
public class UNIF3 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    /** Distance from the outer quantiles within which a value counts as on the bound. */
    private static final double BOUNDS_THRESHOLD = 1e-7;

    private int[] col_idx;
    private double[] references;
    private double[][] quantiles;

    /** Stream: version, col_idx, references, then one quantile array per listed column. */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        col_idx = VertexHelper.readIntArray(dis, -1);
        references = VertexHelper.readDoubleArray(dis, -1);
        quantiles = new double[col_idx.length][];
        for (int i = 0; i < col_idx.length; i++) {
            quantiles[i] = VertexHelper.readDoubleArray(dis, -1);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        for (int i = 0; i < col_idx.length; i++) {
            out.d.set(col_idx[i], uniform(in.d.get(col_idx[i]), quantiles[i]));
        }
    }

    /**
     * The mean of interpolating upwards and downwards, so a value equal to a run of repeated
     * quantiles gets the middle of their references.
     */
    private double uniform(double x, double[] q) {
        int n = q.length;
        if (Double.isNaN(x)) {
            return x;
        }
        if (x - BOUNDS_THRESHOLD < q[0]) {
            return 0;
        }
        if (x + BOUNDS_THRESHOLD > q[n - 1]) {
            return 1;
        }
        // Here q[0] < x < q[n - 1]: j is the last quantile <= x, k the first >= x.
        int j = n - 2;
        while (q[j] > x) {
            j--;
        }
        int k = 1;
        while (q[k] < x) {
            k++;
        }
        double up = references[j] + (references[j + 1] - references[j]) * (x - q[j]) / (q[j + 1] - q[j]);
        double down = references[k] - (references[k] - references[k - 1]) * (q[k] - x) / (q[k] - q[k - 1]);
        return 0.5 * (up + down);
    }
}
