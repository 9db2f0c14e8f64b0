package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * The rational transformation outputs ratios of input features specified in transformer table. You can think about
 * it as feature engineering, 'magic' feature which could be good enough for model
 */
public class RATIO3 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private int len;
    private int[] p1;
    private int[] p2;
    private double[] min_values;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        len = dis.readInt();

        p1 = new int[len];
        p2 = new int[len];

        // Pairs are stored interleaved as numerator index, then denominator index.
        for (int i = 0; i < len; i++) {
            p1[i] = dis.readInt();
            p2[i] = dis.readInt();
        }


        min_values = VertexHelper.readDoubleArray(dis, -1);
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        int out_idx = 0;
        for (int i = 0; i < len; i++) {
            // The denominator is floored at the minimum of the denominator feature. Note that
            // min_values is indexed by feature p2[i], not by pair i. Example: 6 / max(0.5, 0.2) =
            // 12.
            out.d.set(out_idx, in.d.get(p1[i]) / Math.max(min_values[p2[i]], in.d.get(p2[i])));
            out_idx++;
        }
    }
}
