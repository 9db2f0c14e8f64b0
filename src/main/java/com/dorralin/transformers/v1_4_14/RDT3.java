/*
 * Turns each feature into a ridit score. ecdf looks up a step-function probability from sorted
 * breakpoints, and apply_ridit adds the lookups at x and at x minus eps[i], then subtracts 1.
 * readParameters reads the breakpoints, a lower bound and a probability table for each feature,
 * then one eps per feature. transform feeds input slot i to feature i.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class RDT3 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private boolean single_precision;
    private double[][] percentiles;
    private double[][] prob;
    private double[] min_value;
    private double[] eps;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        single_precision = dis.readBoolean();
        int size = dis.readInt();
        percentiles = new double[size][];
        min_value = new double[size];
        prob = new double[size][];
        for (int i = 0; i < size; i++) {
            percentiles[i] = VertexHelper.readDoubleArray(dis, -1);
            min_value[i] = dis.readDouble();
            prob[i] = VertexHelper.readDoubleArray(dis, -1);
        }

        eps = VertexHelper.readDoubleArray(dis, -1);
    }

    private double ecdf(double x, int i) {
        if (x < min_value[i]) {
            return 0d;
        }

        // idx counts the breakpoints not greater than x and is then decremented to point at the
        // last of them; e.g. percentiles {1,2,3} and x=2.5 give a count of 2 and an index of 1.
        int idx = 0;
        for (int j = 0; j < percentiles[i].length; j++) {
            if (percentiles[i][j] > x) {
                break;
            }
            idx += 1;
        }

        idx -= 1;

        // When x is below every breakpoint but not below min_value, idx is -1 and wraps to the
        // last entry of prob.
        if (idx < 0) {
            idx = idx + prob[i].length;
        }
        return prob[i][idx];
    }

    private double apply_ridit(double x, int i) {
        if (single_precision) {
            // Both x and eps are rounded to float before subtracting, so the shifted value follows
            // float arithmetic.
            float eps = (float) this.eps[i];
            return ecdf((float) x - eps, i) + ecdf((float) x, i) - 1;
        } else {
            double eps = this.eps[i];
            return ecdf(x - eps, i) + ecdf(x, i) - 1;
        }
    }


    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        for (int i = 0; i < in.d.size(); i++) {
            out.d.set(i, apply_ridit(in.d.get(i), i));
        }
    }
}
