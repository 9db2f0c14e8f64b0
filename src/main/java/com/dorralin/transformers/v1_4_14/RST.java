/*
 * Robustly scales a vector by subtracting a per-feature median and dividing by a per-feature
 * spread. Both are read from the stream as plain arrays and copied into dense arrays. transform
 * copies the input into the output, then applies the two steps in place on out.d.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class RST extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private DoubleArray median;
    private DoubleArray mad;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        double[] medianArray = VertexHelper.readDoubleArray(dis, -1);
        median = new DenseDoubleArray(medianArray.length);
        for (int i = 0; i < medianArray.length; i++) {
            median.set(i, medianArray[i]);
        }

        double[] madArray = VertexHelper.readDoubleArray(dis, -1);
        mad = new DenseDoubleArray(madArray.length);
        for (int i = 0; i < madArray.length; i++) {
            mad.set(i, madArray[i]);
        }
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        // When in.d and out.d are the same object, the copy is skipped and the input itself is
        // overwritten.
        if (out.d != in.d) {
            out.d.set(in.d);
        }
        out.d.subtract(median);
        out.d.divide(mad);
    }
}
